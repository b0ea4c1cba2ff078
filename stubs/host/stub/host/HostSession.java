// The start: the switch stand-in and the app under Robolectric, the user's input as lines on
// standard input (see Host.run and the README). Ends with the input; after the app ends, `launch`
// opens it again.
package stub.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.softswitch.Softswitch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostSession {

	static final String END = "\0end";

	@Test
	public void session() throws Exception {
		Softswitch softswitch = new Softswitch("stubs/softswitch.txt", 5070);
		softswitch.start();
		Host host = new Host(softswitch);
		BlockingQueue<String> input = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					input.add(line);
			} catch (Exception e) {
			}
			input.add(END);
		});
		reader.setDaemon(true);
		reader.start();
		host.run("launch");
		for (boolean running = true;;) {
			String line = input.poll(20, TimeUnit.MILLISECONDS);
			try {
				if (line == END)
					break;
				if (line != null)
					host.run(line);
				else
					host.step();
			} catch (RuntimeException e) {
				System.out.println("host: " + e);
			}
			if (running && host.top() == null)
				System.out.println("host: app ended");
			running = host.top() != null;
		}
		host.shutdown();
		softswitch.stop();
	}

	public static void main(String[] args) {
		Result result = new JUnitCore().run(HostSession.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
