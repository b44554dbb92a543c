/*
 * Writes normevio.properties to point the program at a listening local socket, starts it through
 * IrcCore.main and accepts its single connection; afterwards in and out carry ISO-2022-JP lines
 * between the test and the program. Static helpers poll a condition with a deadline, read a value
 * back from the properties file and drive a FileTransfer dialog. relay is optional: once started,
 * its thread takes over every line of in.
 */
package jp.normevio;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/** Plays the IRC server for the program, which the test starts as its main does from normevio.properties. */
public class IrcPlay {
	/**
	 * Once relay is running, its thread reads every line, so tests must not read in as well.
	 */
	public BufferedReader in;
	OutputStream out;
	/**
	 * Chosen before the program starts and written into the properties, so tests know which FTP
	 * ports the program uses.
	 */
	public int intFtpPort = freePort();
	public int intFtpDataPort = freePort();

	public IrcPlay(String strNick) throws Exception{
		try(ServerSocket server = new ServerSocket(0);
			FileOutputStream props = new FileOutputStream("normevio.properties")){
			// FtpIp and JpIp are left empty, and CaracterName=a,b is the list the name tests start
			// from; the file is written in UTF-8, as saved reads it.
			props.write(("nickname=" + strNick + "\nIrcServer=localhost\nIrcPort=" + server.getLocalPort()
				+ "\nchannel=#t\nlocalunit=hostT\nFtpIp=\nFtpPort=" + intFtpPort + "\nFtpDataPort=" + intFtpDataPort
				+ "\nFtpRcvDir=rcv\nJpIp=\nJpPort=10412\nCaracterName=a,b\n").getBytes(StandardCharsets.UTF_8));
			// Closed before main runs so the program reads the whole file; the try would only
			// close it after the block.
			props.close();
			// The server socket is already listening, so the program's connection waits until
			// accept below takes it.
			IrcCore.main(new String[0]);
			Socket socket = server.accept();
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-2022-JP"));
			out = socket.getOutputStream();
		}
	}

	/**
	 * Binding port 0 lets the system pick a free port; the number is read and the socket closed
	 * again.
	 */
	static int freePort(){
		try(ServerSocket s = new ServerSocket(0)){
			return s.getLocalPort();
		}catch(Exception e){
			throw new IllegalStateException(e);
		}
	}

	public void send(String strLine) throws Exception{
		// Each line ends in CRLF and uses the same charset as the reader.
		out.write((strLine + "\r\n").getBytes("ISO-2022-JP"));
		out.flush();
	}

	/** Sends each privmsg back to its target, as a server would to the client of that nick. */
	public void relay(String strNick){
		new Thread(() -> {
			try{
				String strLine;
				while((strLine = in.readLine()) != null){
					// At most three parts: command, target and the rest, e.g. privmsg userB :hi
					// gives privmsg, userB, :hi; the leading colon is dropped and put back so it
					// is not doubled.
					String[] strPart = strLine.split(" ",3);
					if("privmsg".equalsIgnoreCase(strPart[0])){
						send(":" + strNick + "!u@h PRIVMSG " + strPart[1] + " :" + strPart[2].replaceFirst("^:",""));
					}
				}
			}catch(Exception e){
			}
		}).start();
	}

	/** FileTransfer as the main window opens it: the nick selected, the file named, 送信 */
	public static void sendFile(String strNick,String strPath) throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			DefaultListModel model = new DefaultListModel();
			model.addElement(strNick);
			JList list = new JList(model);
			list.setSelectedIndex(0);
			FileTransfer transfer = new FileTransfer(model,list);
			transfer.CharacterText.setText(strPath);
			// The click is queued with invokeLater, so invokeAndWait returns once the dialog is
			// set up and the send runs afterwards on the event thread.
			SwingUtilities.invokeLater(() -> transfer.ok.doClick());
		});
	}

	/** a value as normevio.properties holds it now */
	public static String saved(String strKey) throws Exception{
		Properties prop = new Properties();
		try(InputStreamReader reader = new InputStreamReader(new FileInputStream("normevio.properties"),StandardCharsets.UTF_8)){
			prop.load(reader);
		}
		// Null when the key is absent.
		return prop.getProperty(strKey);
	}

	public static void waitFor(BooleanSupplier cond){
		// Polls every 20 ms and fails with timed out after 10 seconds.
		long lngEnd = System.currentTimeMillis() + 10000;
		while(!cond.getAsBoolean()){
			assertTrue(System.currentTimeMillis() < lngEnd,"timed out");
			try{ Thread.sleep(20); }catch(InterruptedException e){}
		}
	}
}
