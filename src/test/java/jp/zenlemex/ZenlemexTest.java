/*
 * Starts the program once through IrcPlay with relay on, so each private message it sends comes
 * back to it as from tester and it can send files to itself. Tests talk to its FTP server on
 * intFtpPort as plain socket clients, wait for dialogs among the open windows and answer them by
 * clicking their buttons on the event thread. The last test has the program upload through
 * setTakeIn while the test acts as the remote FTP servers, and counts zenlemexClient threads to
 * see every upload end.
 */
package jp.zenlemex;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisarex.UnitBaseCtrl;
import jp.normevio.IrcPlay;

/** たけFtp as the program starts it; the test plays the IRC server and answers the dialogs with their own buttons. */
public class ZenlemexTest {
	static IrcPlay irc;

	@BeforeAll
	static void start() throws Exception{
		irc = new IrcPlay("tester");
		irc.relay("tester");
	}

	static <T extends Window> T shown(Class<T> cls){
		// A one-element array lets the lambda hand out the window it found.
		Window[] found = new Window[1];
		IrcPlay.waitFor(() -> {
			for(Window w : Window.getWindows()){
				// Only a window that is showing counts, so a dialog already closed earlier is not
				// picked again.
				if(cls.isInstance(w) && w.isShowing()){
					found[0] = w;
					return true;
				}
			}
			return false;
		});
		return cls.cast(found[0]);
	}

	static void answer(boolean blnYes) throws Exception{
		FileAccept accept = shown(FileAccept.class);
		SwingUtilities.invokeAndWait(() -> (blnYes ? accept.yes : accept.no).doClick());
	}

	@Test
	void startServesFtpOnThePropertiesPort() throws Exception{
		try(Socket s = new Socket("localhost",irc.intFtpPort)){
			// A new connection must be greeted with a 220 line.
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().startsWith("220 "));
		}
	}

	@Test
	void ftpSettingsSaveRefuseAndDefault() throws Exception{
		// FtpIp starts empty in the properties; after ok it must hold an address.
		assertEquals("",IrcPlay.saved("FtpIp"));
		UnitBaseCtrl.JpCommandRunning("jp.normevio.zenlemex.FtpServerSetting.open");
		FtpSetting setting = shown(FtpSetting.class);
		SwingUtilities.invokeAndWait(() -> {
			setting.PortText.setText("x");
			setting.ok.doClick();
			// x is refused and the field goes back to the saved port.
			assertEquals(String.valueOf(irc.intFtpPort),setting.PortText.getText());
			setting.cancel.doClick();
			// After cancel the fields must show 21 and 20.
			assertEquals("21",setting.PortText.getText());
			assertEquals("20",setting.FTPDataText.getText());
			setting.PortText.setText(String.valueOf(irc.intFtpPort));
			setting.FTPDataText.setText("3001");
			setting.ok.doClick();
		});
		assertEquals("3001",IrcPlay.saved("FtpDataPort"));
		assertEquals(String.valueOf(irc.intFtpPort),IrcPlay.saved("FtpPort"));
		assertFalse(IrcPlay.saved("FtpIp").isEmpty());
	}

	@Test
	void fileSendRefusedThenReceivedByteForByte() throws Exception{
		File refused = new File("refused.txt");
		Files.write(refused.toPath(),"いいえ".getBytes(StandardCharsets.UTF_8));
		// @tester is the program's own nick as the list shows it, so the relay brings the request
		// back to the program itself; the refused file must never appear under rcv/tester.
		IrcPlay.sendFile("@tester",refused.getPath());
		answer(false);
		// 5000 bytes from a fixed seed; the apostrophe in the file name must also survive the
		// transfer.
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		File sent = new File("it's.bin");
		Files.write(sent.toPath(),data);
		IrcPlay.sendFile("@tester",sent.getPath());
		answer(true);
		shown(FileAcceptEnd.class);
		// Received files go to the FtpRcvDir rcv, in a folder named after the sender.
		assertArrayEquals(data,Files.readAllBytes(new File("rcv/tester/it's.bin").toPath()));
		assertFalse(new File("rcv/tester/refused.txt").exists());
	}

	@Test
	void plainFtpClientCommands() throws Exception{
		new File("sub").mkdir();
		Files.write(new File("f.txt").toPath(),"abc".getBytes());
		try(Socket s = new Socket("localhost",irc.intFtpPort);ServerSocket data = new ServerSocket(0)){
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			PrintWriter out = new PrintWriter(s.getOutputStream(),true);
			in.readLine();
			// Pairs of command and expected reply code; CDUP after returning to the top folder and
			// any path with .. get 550.
			String[][] talk = {{"USER me","331"},{"PASS pw","230"},{"PWD","257"},{"TYPE I","200"},{"CWD sub","250"},{"CDUP","250"},{"CWD nothere","550"},{"CDUP","550"},{"DELE ../x","550"}};
			for(String[] line : talk){
				out.println(line[0]);
				assertTrue(in.readLine().startsWith(line[1]),line[0]);
			}
			// PORT gives the port as high and low byte, e.g. 50000 as 195,80 since 195*256+80 is
			// 50000; the program asks with a FileAccept dialog before it answers 200.
			out.println("PORT 127,0,0,1," + data.getLocalPort() / 256 + "," + data.getLocalPort() % 256);
			answer(true);
			assertTrue(in.readLine().startsWith("200"));
			out.println("RETR f.txt");
			assertTrue(in.readLine().startsWith("150"));
			try(Socket d = data.accept()){
				assertEquals("abc",new String(d.getInputStream().readAllBytes()));
			}
			assertTrue(in.readLine().startsWith("226"));
			out.println("LIST");
			assertTrue(in.readLine().startsWith("150"));
			try(Socket d = data.accept()){
				assertTrue(new String(d.getInputStream().readAllBytes()).contains("- f.txt"));
			}
			assertTrue(in.readLine().startsWith("226"));
			out.println("RETR ../f.txt");
			// The reply line after RETR is skipped; the one after it must be the refusal.
			in.readLine();
			assertEquals("550 Permission denied",in.readLine());
			out.println("USER ../x");
			// After logging in as ../x, storing must be refused.
			in.readLine();
			out.println("STOR y");
			assertEquals("550 Permission denied",in.readLine());
			out.println("DELE f.txt");
			assertTrue(in.readLine().startsWith("250"));
			assertFalse(new File("f.txt").exists());
			out.println("QUIT");
			assertEquals("GOOD BYE",in.readLine());
		}
	}

	@Test
	void sessionsAskOneAtATimeAndGetTheirOwnAnswer() throws Exception{
		try(Socket a = new Socket("localhost",irc.intFtpPort);Socket b = new Socket("localhost",irc.intFtpPort)){
			BufferedReader inA = new BufferedReader(new InputStreamReader(a.getInputStream()));
			BufferedReader inB = new BufferedReader(new InputStreamReader(b.getInputStream()));
			inA.readLine();
			inB.readLine();
			// Session a's PORT brings up the dialog; b sends its PORT while that dialog is still
			// open.
			new PrintWriter(a.getOutputStream(),true).println("PORT 127,0,0,1,0,1");
			shown(FileAccept.class);
			new PrintWriter(b.getOutputStream(),true).println("PORT 127,0,0,1,0,1");
			answer(true);
			// The first answer must reach a as 200 and the second reach b as 300.
			assertTrue(inA.readLine().startsWith("200"));
			answer(false);
			assertTrue(inB.readLine().startsWith("300"));
		}
	}

	static long clients(){
		// Counts the live threads that are zenlemexClient instances.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof zenlemexClient).count();
	}

	/** reads the client's USER line and answers it, PASS and the wait after them */
	static BufferedReader login(Socket s,String strUser) throws Exception{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		assertEquals("USER " + strUser,in.readLine());
		// Greeting, 331 and 230 go in one write; the client must then send PASS p.
		s.getOutputStream().write("220 a\r\n331 b\r\n230 c\r\n".getBytes());
		assertEquals("PASS p",in.readLine());
		return in;
	}

	@Test
	void sendsGoToTheirOwnServerAndEndOnEveryFailure() throws Exception{
		ArrayList<Throwable> lstUncaught = new ArrayList<Throwable>();
		// Collects exceptions thrown out of any thread; none may remain at the end.
		Thread.setDefaultUncaughtExceptionHandler((t,e) -> lstUncaught.add(e));
		// 4,000,000 zero bytes, so the upload is still under way when its data socket is dropped.
		Files.write(new File("big.bin").toPath(),new byte[4000000]);
		String strSend = "jp.normevio.zenlemex.setTakeIn('127.0.0.1',%d,'%s','p','%s','127.0.0.1');";
		int intNone;
		// The port is freed at once, so a connection to it is refused later.
		try(ServerSocket none = new ServerSocket(0)){
			intNone = none.getLocalPort();
		}
		try(ServerSocket a = new ServerSocket(0);ServerSocket b = new ServerSocket(0)){
			UnitBaseCtrl.JpCommandRunning(String.format(strSend,a.getLocalPort(),"userA","big.bin"));
			UnitBaseCtrl.JpCommandRunning(String.format(strSend,b.getLocalPort(),"userB","b.bin"));
			// userB reaches its own server b; closing right after USER must end that client,
			// leaving only userA's.
			Socket sb = b.accept();
			assertEquals("USER userB",new BufferedReader(new InputStreamReader(sb.getInputStream())).readLine());
			sb.close();
			IrcPlay.waitFor(() -> clients() == 1);
			try(Socket sa = a.accept()){
				BufferedReader in = login(sa,"userA");
				// Fields 4 and 5 of the PORT line give the data port as high and low byte.
				String[] strPort = in.readLine().split(",");
				PrintWriter out = new PrintWriter(sa.getOutputStream(),true);
				out.println("200 ok");
				assertEquals("STOR big.bin",in.readLine());
				// The test connects to the data port and closes at once; the client must then send
				// QUIT.
				new Socket("127.0.0.1",Integer.parseInt(strPort[4]) * 256 + Integer.parseInt(strPort[5])).close();
				out.println("150 x");
				assertEquals("QUIT ",in.readLine());
			}
			UnitBaseCtrl.JpCommandRunning(String.format(strSend,a.getLocalPort(),"userC","big.bin"));
			// The client's data port is taken first, so userC must send QUIT straight after
			// logging in.
			try(ServerSocket busy = new ServerSocket(zenlemexClient.getFtpDataPort());Socket sc = a.accept()){
				assertEquals("QUIT ",login(sc,"userC").readLine());
			}
			// userD's connection is refused, after which no client thread may be left.
			UnitBaseCtrl.JpCommandRunning(String.format(strSend,intNone,"userD","big.bin"));
			IrcPlay.waitFor(() -> clients() == 0);
			assertEquals(new ArrayList<Throwable>(),lstUncaught);
		}
	}
}
