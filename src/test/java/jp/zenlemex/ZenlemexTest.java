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
		Window[] found = new Window[1];
		IrcPlay.waitFor(() -> {
			for(Window w : Window.getWindows()){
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
			assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine().startsWith("220 "));
		}
	}

	@Test
	void ftpSettingsSaveRefuseAndDefault() throws Exception{
		assertEquals("",IrcPlay.saved("FtpIp"));
		UnitBaseCtrl.JpCommandRunning("jp.normevio.zenlemex.FtpServerSetting.open");
		FtpSetting setting = shown(FtpSetting.class);
		SwingUtilities.invokeAndWait(() -> {
			setting.PortText.setText("x");
			setting.ok.doClick();
			assertEquals(String.valueOf(irc.intFtpPort),setting.PortText.getText());
			setting.cancel.doClick();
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
		IrcPlay.sendFile("@tester",refused.getPath());
		answer(false);
		byte[] data = new byte[5000];
		new Random(1).nextBytes(data);
		File sent = new File("sent.bin");
		Files.write(sent.toPath(),data);
		IrcPlay.sendFile("@tester",sent.getPath());
		answer(true);
		shown(FileAcceptEnd.class);
		assertArrayEquals(data,Files.readAllBytes(new File("rcv/tester/sent.bin").toPath()));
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
			String[][] talk = {{"USER me","331"},{"PASS pw","230"},{"PWD","257"},{"TYPE I","200"},{"CWD sub","250"},{"CDUP","250"},{"CDUP","550"},{"DELE ../x","550"}};
			for(String[] line : talk){
				out.println(line[0]);
				assertTrue(in.readLine().startsWith(line[1]),line[0]);
			}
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
			in.readLine();
			assertEquals("550 Permission denied",in.readLine());
			out.println("DELE f.txt");
			assertTrue(in.readLine().startsWith("250"));
			assertFalse(new File("f.txt").exists());
			out.println("QUIT");
			assertEquals("GOOD BYE",in.readLine());
		}
	}
}
