/*
 * Receives UDP media packets on one socket in its own thread and passes each payload to a
 * GenericAudio decoder. The loop runs until the socket goes 10 seconds without a packet, then
 * closes the socket. The constructor sets the timeout and stores the decoder, and start() then
 * runs the loop.
 */
package com.selsafen.sip.media.udp;

import com.selsafen.sip.media.GenericAudio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class UdpMediaTransport extends Thread {

    int payloadOffset;
    int mediaPort;
    InetAddress localAddress;
    private DatagramSocket datagramSocket;

    GenericAudio audio;

    public UdpMediaTransport(DatagramSocket socket,
            GenericAudio audio, int mediaPort) {
        datagramSocket = socket;

        this.mediaPort = mediaPort;
        payloadOffset = 0;
        try {
            // The timeout is what ends run(); without it, receive() would block forever once
            // packets stop.
            datagramSocket.setSoTimeout(10000);
            localAddress = InetAddress.getByName("localhost");

            this.audio = audio;

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void run() {
        byte buffer[] = new byte[4024];
        DatagramPacket packet = new DatagramPacket(buffer, 4024);
        try {

            do {
                datagramSocket.receive(packet);
                // The copy runs from payloadOffset to the end of the whole buffer, not the packet,
                // so the real size is passed separately: offset 0 with a 160-byte packet gives
                // 160.
                audio.decodeMedia(
                        Arrays.copyOfRange(packet.getData(), payloadOffset,
                                packet.getData().length),
                        packet.getLength() - payloadOffset);
            } while (true);
        } catch (SocketTimeoutException e) {
            datagramSocket.close();
            System.out.println("Socket Timeout");

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

    }

}
