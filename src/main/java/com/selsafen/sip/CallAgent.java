/*
 * Handles one SIP voice call at a time on the zoolu stack. It builds the INVITE or the answer with
 * a local SDP that offers audio codecs, keeps the current ExtendedCall, and starts or stops a UDP
 * audio stream. Outgoing calls begin in call(). Incoming calls arrive through onNewIncomingCall,
 * which replaces the stored call, and end with acceptIncoming or rejectIncoming. Each call event
 * is reported to the SipEngine as an IStatusCommand code through statusChange. The isRTPStopped
 * flag limits launchMedia to creating one stream until stopMedia resets it.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.selsafen.object.UserProfile;
import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.OfferAnswerModel;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.call.CallWatcherListener;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Parser;


/** Simple SipPhone */
public class CallAgent extends CallListenerAdapter implements CallWatcherListener {
	/**
	 * Set to the caller's user name by onNewIncomingCall. Being static, it keeps the last incoming
	 * caller across instances.
	 */
	public static String incomming_Call_No="";	
	Handler h=null;
	/** Media stream */
	GenericAudio audio_app = null;
	
	/** Call */
	protected ExtendedCall call = null;
	
	UserProfile userProfile=null;
	
	SipEngine ua = null;
	
	SipProvider sip_provider=null;

	/** Local Media descriptor */
	String localSessionDescriptor;
	
	NameAddress local_party=null;
	NameAddress contact_url=null;
	
	SharedPreferences sharedPreferences = null;
	
	/**
	 * True means no stream is running, so the next launchMedia may start one.
	 */
	private boolean isRTPStopped = true;

	/**
	 * callModeKey is the preference key read by call_mode, which stores the result in callMode.
	 */
	static String callModeKey = "Speaker";	static String callMode;
	/** Constructs a CallAgent */
	public CallAgent(SipEngine ua,SipProvider sipProvider){	
			
		this.ua = ua;
		
		this.sip_provider=sipProvider;
		this.userProfile = SettingsActivity.getUserProfile(ua.getApplicationContext());
		local_party=new NameAddress(userProfile.getUserName()+"@"+userProfile.getHost());
		// The contact address comes from the SIP provider, built from the local user name.
		contact_url=new NameAddress(sip_provider.getContactAddress(local_party.getAddress().getUserName()));
		// get a unique localSessionDescriptor ID
		initSessionDescriptor(null);
	}

	/** Calls a user */
	public void call(String target_user) {
		
		// Reset here so media can start for this new call whatever state the previous call left
		// behind.
		isRTPStopped = true;
		
		ProximityServiceHelper.startService(MainActivity.mContext);
		
		ua.statusChange(IStatusCommand.Invite, "");
		
	  	String target_url = target_user;
		// target_user is only the user part; host and port come from the profile. For example,
		// "1001" becomes 1001@host.
		SipURL sip_target_url=new SipURL(target_url,userProfile.getHost(),userProfile.getPort());
		NameAddress target=new NameAddress(target_url+"@"+userProfile.getHost());
		// create a new localSessionDescriptor
		initSessionDescriptor(null);
		
		// The INVITE carries the newly built local SDP as its body.
		Message req=MessageFactory.createInviteRequest(sip_provider,sip_target_url,target,local_party,contact_url,getSessionDescriptor());

		// The profile's user name, realm and password go to the call, and this agent receives its
		// callbacks.
		call = new ExtendedCall(sip_provider,local_party,userProfile.getUserName(),userProfile.getRealm(),userProfile.getPassword(),this);
		// Headers must be added before call.call sends the request.
		setOpcode(req);	
		call.call(req);	
		AudioControl.setCallMode();
		
	}
	
	public String getSessionDescriptor() {
		return localSessionDescriptor;
	}

	/** Hangs up a call */
	public void hangup() {
		// Reports callEnd before hanging up. call must already be set, by call() or
		// onNewIncomingCall. Media is then stopped and the audio state restored.
		ua.statusChange(IStatusCommand.callEnd, "");	
		call.hangup();
		ua.clearNotify();
		stopMedia();
		AudioControl.restoreAudioState();
	}

	/**
	 * Builds the SDP origin from user@host and the device IP, then adds one audio media line on a
	 * new random port. A null codec offers every known codec; otherwise only that codec is
	 * offered.
	 */
	public void initSessionDescriptor(Codecs.Map prefered_codec) {
		// get a unique localSessionDescriptor ID
		SessionDescriptor newSdp = new SessionDescriptor(userProfile.getUserName()+"@"+userProfile.getHost(),Helper.getIPAddress(true));
		this.localSessionDescriptor=newSdp.toString();
		addMediaDescriptor("audio",Helper.getRandomPortNumber(), prefered_codec);
	}

	private void addMediaDescriptor(String type,int port, Codecs.Map prefCodec)
	{
		// Parsed from the current string so the media line is appended to the session just
		// created.
		SessionDescriptor newSdp = new SessionDescriptor(this.localSessionDescriptor);
		Vector<String> formats = new Vector<String>();
		Vector<AttributeField> rtpmaps = new Vector<AttributeField>();

		if (prefCodec == null) {
			int[] payloads = Codecs.getCodecs();
			for (int pt : payloads) {
				Codec codec = Codecs.get(pt);
				// Among the offered codecs, only payload 0 is initialised here. The preferred
				// codec in the other branch is always initialised.
				if (pt == 0) codec.init();
				formats.add(String.valueOf(pt));
				// Each entry becomes an rtpmap attribute of the form "pt name/rate", e.g. payload
				// 8 with an 8000 Hz codec gives "8 <name>/8000".
				String sdp_codec_str = String.format("%d %s/%d", pt,
						codec.userName(), codec.samp_rate());
				AttributeField sdp_codec = new AttributeField("rtpmap", sdp_codec_str);
				rtpmaps.add(sdp_codec);

			}
		} else {
			prefCodec.codec.init();
			formats.add(String.valueOf(prefCodec.number));
			String sdp_codec_str = String.format("%d %s/%d", prefCodec.number,
							prefCodec.codec.userName(), prefCodec.codec.samp_rate());
			AttributeField sdp_codec = new AttributeField("rtpmap", sdp_codec_str);
			rtpmaps.add(sdp_codec);

		}
		// Payload 101 for telephone events is added after the codecs, with fmtp "101 0-15"
		// covering events 0 to 15. The format list therefore ends in 101 whichever codecs come
		// before it.
		formats.add("101");
		String sdp_codec_str = String.format("%d %s/%d", 101, "telephone-event", 8000);
		rtpmaps.add(new AttributeField("rtpmap", sdp_codec_str));
		sdp_codec_str = String.format("%d %s", 101, "0-15");
		rtpmaps.add(new AttributeField("fmtp", sdp_codec_str));
		MediaField media = new MediaField(type, port, 0, "RTP/AVP", formats);
		newSdp.addMedia(media, rtpmaps);
		// Stored back as text, which is what getSessionDescriptor returns.
		this.localSessionDescriptor = newSdp.toString();
	}

	/** Accepts an incoming call */
	public void acceptIncoming() {

		// Needs call to be set by onNewIncomingCall with the caller's SDP. The local offer is
		// rebuilt on a new port before it is combined with the remote one.
		AudioControl.setCallMode();
		initSessionDescriptor(null);
		SessionDescriptor local_sdp=new SessionDescriptor(getSessionDescriptor());
		SessionDescriptor remote_sdp=new SessionDescriptor(call.getRemoteSessionDescriptor());
		SessionDescriptor sdp=new SessionDescriptor(local_sdp.getOrigin(),remote_sdp.getSessionName(),local_sdp.getConnection(),remote_sdp.getTime());
		sdp.addMediaDescriptors(local_sdp.getMediaDescriptors());
		// The answer that is sent is the one OfferAnswerModel derives from the local offer and the
		// caller's SDP.
		sdp=OfferAnswerModel.makeSessionDescriptorProduct(local_sdp,remote_sdp);
		// The call is answered once, with this SDP; launchMedia then listens on its port.
		call.accept(sdp.toString());	
		launchMedia();
	}

	/** Callee rejects an incoming call. */
	public void rejectIncoming() {
		ua.statusChange(IStatusCommand.CallRefused, "");
		call.refuse();
		AudioControl.restoreAudioState();
	}

	public boolean isActiveCall() {
		if (call != null && (call.isActive() || call.isIncoming() || call.isOutgoing()))
			return true;
		else
			return false;
	}

	/** Starts media application */
	private void launchMedia() {

		// Requires the call to already hold a remote SDP. The codec is chosen from it; the local port
		// is the one the SDP the call sent (its INVITE or its answer) offered.
		SessionDescriptor remoteSdp = new SessionDescriptor(call.getRemoteSessionDescriptor());
		// The codec is picked from what the remote side offered or answered.
		Codecs.Map selected_codec = Codecs.getCodec(remoteSdp);

		int local_audio_port=0;
		SessionDescriptor sdp=new SessionDescriptor(call.getLocalSessionDescriptor());
		local_audio_port=sdp.getMediaDescriptor("audio").getMedia().getPort();

		// The first two whitespace-separated tokens of the connection line are skipped, and the
		// third, the connection address, becomes the destination. For example, "IN IP4 <host>"
		// yields <host>.
		Parser p= new Parser(remoteSdp.getConnection().toString());
		p.skipString();
		p.skipString();
		String remote_media_address=p.getString();
		int remote_audio_port=0;
		// The port of the last audio media line wins. It stays 0 when the remote SDP has no audio
		// line.
		for (Enumeration<?> es=remoteSdp.getMediaDescriptors().elements();es.hasMoreElements();)
		{	MediaDescriptor md=(MediaDescriptor)es.nextElement();
			if (md.getMedia().getMedia().equals("audio")) remote_audio_port=md.getMedia().getPort();
		}

		// create and start a new media application once per call

		if (isRTPStopped) {

			isRTPStopped = false;
			// Packets go to the remote address and port. local_audio_port is the port this side
			// offered in its own SDP.
			audio_app = new UdpAudio(MainActivity.mContext, remote_media_address, remote_audio_port, local_audio_port, selected_codec);
			audio_app.startStream();
		}
	
	}

	/** Stops media application */
	public void stopMedia() {
		// Works with no stream running: the flag is reset either way, and audio_app is dropped
		// only after its stream is stopped.
		isRTPStopped = true;
		if (audio_app!=null)
		{
			audio_app.stopStream();
			audio_app = null;
		
		}
	}
	
	/**
	 * Adds opcode, mparam and imei headers to the request. mparam joins SettingsActivity.mparam,
	 * the profile opcode and the literal A3007 with colons. If reading the device id throws, imei
	 * stays "-".
	 */
	public void setOpcode(Message req) {
		 TelephonyManager tm =null;
		 String imei = "-";
		try{
			tm = (TelephonyManager) ua.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		catch(Exception e)
		{
			imei =  "-";
		}
			
		Header opcodeHeader = new Header("opcode", userProfile.getOpCode());
		Header mparamHeader = new Header("mparam",SettingsActivity.mparam+":"+userProfile.getOpCode()+":A3007");
		Header imeiHeader = new Header("imei",imei);

		req.addHeader(opcodeHeader,false);	
		req.addHeader(mparamHeader,false);	
		req.addHeader(imeiHeader,false);	
	}
	
	static public void main(String args[]){
		
		
	}
	/**
	 * Reads the "Speaker" preference, returning "" when it is unset, and keeps the value in the
	 * static callMode.
	 */
	public static String call_mode(Context context) {
		SharedPreferences mpref = PreferenceManager.getDefaultSharedPreferences(context);
		callMode = mpref.getString(callModeKey, "");
		return callMode;
	}
	/**
	 * Only the first character is sent, so "12" sends just '1', and an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public void sendDTMF(String string) {
		call.info(string.charAt(0), 160);
	}	
	
@Override
	public void onCallAccepted(Call call, String remote_sdp, Message resp) {
	
	ua.statusChange(IStatusCommand.CallAccepted, "");
	try{
	// Notify is used below Android 8.0 and notifyOreo from 8.0 on. Any exception from either is
	// ignored, so the status change above still stands.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
		ua.Notify(1, "Call Connected");
	}
	else {
		ua.notifyOreo("Call Connected");
	}
	}
	catch (Exception e) {}
	// stopMedia sets isRTPStopped again, so the stream started during progress is replaced
	// by one built from the final answer.
	stopMedia();
	launchMedia();
	super.onCallAccepted(call, remote_sdp, resp);
}
	
	@Override
	public void onCallBye(Call call, Message resp) {
		// Reports CallBye, and hangup() then reports callEnd, so listeners see both codes in that
		// order.
		ua.statusChange(IStatusCommand.CallBye, "");	
		ua.clearNotify();
		hangup();
		super.onCallBye(call, resp);
	}
	
	@Override
	public void onCallCancel(Call call, Message resp) {
		ua.statusChange(IStatusCommand.Cancel, "");	
		ua.clearNotify();
		super.onCallCancel(call, resp);
	}
	
	@Override
	public void onCallClosed(Call call, Message resp) {
		ua.clearNotify();
		ua.statusChange(IStatusCommand.CallClosed, "");	
		super.onCallClosed(call, resp);
	}
	
	@Override
	public void onCallProgress(Call call, Message resp) {
		ua.statusChange(IStatusCommand.CallProgress, "");	
		// Starts media on provisional responses that carry an SDP. Later calls do nothing until
		// stopMedia resets the flag.
		if (call.getRemoteSessionDescriptor() != null) launchMedia();
		super.onCallProgress(call, resp);
	}

	@Override
	public void onCallRefused(Call call, String reason, Message resp) {
		stopMedia();
		ua.statusChange(IStatusCommand.CallRefused, "");
		AudioControl.restoreAudioState();
		// The substrings are checked in order, and only the first match reports its code, after
		// the CallRefused that is always sent. For example, a reason containing "Limit Exceed"
		// gives CallRefused and then LimitExceed.
		if(reason.contains("Reset"))
			{
				ua.statusChange(IStatusCommand.ServerReset, "");
			}
		else if(reason.contains("Limit Exceed"))
			{
				ua.statusChange(IStatusCommand.LimitExceed, "");
			}
		else if(reason.contains("Contact Admin"))
			{
				ua.statusChange(IStatusCommand.Expired, "");
			}
		
		ua.clearNotify();
		super.onCallRefused(call, reason, resp);
		
		}
	 
	@Override
	public void onCallRinging(Call call, Message resp) {
		ua.statusChange(IStatusCommand.CallRinging, "");
		super.onCallRinging(call, resp);
	}
	
	@Override
	public void onNewIncomingCall(CallWatcher callWatcher, ExtendedCall call,NameAddress callee, NameAddress caller,String remoteSdp, Message invite) {	
		ua.statusChange(IStatusCommand.CallIncoming, "");
		incomming_Call_No=caller.getAddress().getUserName();	
		// ring() answers the INVITE as ringing. Storing the call makes it the one acceptIncoming,
		// rejectIncoming and hangup act on, replacing any earlier call.
		call.ring();
		this.call = call;
	}
}
