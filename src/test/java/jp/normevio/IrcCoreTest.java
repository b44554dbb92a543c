/*
 * Runs the chat program once against an IrcPlay socket that acts as its IRC server, then checks
 * login, chat, the nick list, saved settings and FTP address exchange. The @BeforeAll setup and
 * the static irc connection are shared by every test; tests write server lines with send and read
 * the client's replies from irc.in, so a client line one test leaves unread is the next line
 * another test reads. Swing parts are located in the dialog frame with find and are driven on the
 * event thread through invokeAndWait.
 */
package jp.normevio;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jp.brisarex.UnitBaseCtrl;

public class IrcCoreTest {
	static IrcPlay irc;
	/**
	 * The first three lines the client sent during setup, in order.
	 */
	static ArrayList<String> lstLogin = new ArrayList<String>();

	@BeforeAll
	static void start() throws Exception{
		irc = new IrcPlay("tester");
		lstLogin.add(irc.in.readLine());
		lstLogin.add(irc.in.readLine());
		// The 001 welcome goes out only after NICK and USER were read, so the third line is the
		// client's reply to it, the JOIN of the channel from the properties.
		irc.send(":srv 001 tester :Welcome");
		lstLogin.add(irc.in.readLine());
	}

	/**
	 * Depth-first search below parent, not including parent itself: a container's children are
	 * searched before its later siblings, and the first match wins; returns null when nothing
	 * matches.
	 */
	static <T> T find(Container parent,Class<T> cls){
		for(Component c : parent.getComponents()){
			if(cls.isInstance(c)){
				return cls.cast(c);
			}
			if(c instanceof Container){
				T found = find((Container)c,cls);
				if(found != null){
					return found;
				}
			}
		}
		return null;
	}

	@Test
	void startLogsInJoinsAndStartsTheUnits(){
		assertEquals(Arrays.asList("NICK tester","USER tester 0 * :tester","JOIN #t"),lstLogin);
		// The FtpPort written into the properties must come back as a string both here and through
		// the zenlemex path below.
		assertEquals(String.valueOf(irc.intFtpPort),UnitBaseCtrl.JpCommandRunning("jp.normevio.getString('FtpPort');"));
		assertEquals("1.0.2",UnitBaseCtrl.JpCommandRunning("jp.brisarex.jplink.getString('version');"));
		assertEquals(String.valueOf(irc.intFtpPort),UnitBaseCtrl.JpCommandRunning("jp.normevio.zenlemex.getString('FtpPort');"));
	}

	@Test
	void chatInJapaneseBothWays() throws Exception{
		irc.send("PING :srv");
		assertEquals("PONG :srv",irc.in.readLine());
		irc.send(":userB!u@h PRIVMSG #t :こんにちは");
		// Incoming text reaches the view on another thread, so the check polls with waitFor rather
		// than reading once.
		IrcPlay.waitFor(() -> NetMgr.ViewDiap.getText().contains("<userB> こんにちは"));
		// The first text field found in the frame is the chat input.
		JTextField input = find(IrcCore.getJDialogBaseFrame(),JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			input.setText("日本語です");
			input.postActionEvent();
		});
		// The Japanese text must survive the ISO-2022-JP encoding that both ends of the socket
		// use.
		assertEquals("privmsg #t :日本語です",irc.in.readLine());
	}

	@Test
	void nickListFollowsTheChannel() throws Exception{
		// Trace: 353 gives @tester, userB, +userC; userD joins; userB parts; userC becomes userE;
		// userD quits; this leaves @tester and userE, with the + no longer shown.
		irc.send(":srv 353 tester = #t :@tester userB +userC");
		irc.send(":userD!u@h JOIN :#t");
		irc.send(":userB!u@h PART #t");
		irc.send(":userC!u@h NICK :userE");
		irc.send(":userD!u@h QUIT :bye");
		DefaultListModel model = (DefaultListModel)find(IrcCore.getJDialogBaseFrame(),JList.class).getModel();
		IrcPlay.waitFor(() -> Arrays.asList("@tester","userE").equals(Arrays.asList(model.toArray())));
	}

	@Test
	void characterNamesAreSavedInTheirOrder() throws Exception{
		// Starting from CaracterName=a,b, adding c, adding a again and removing b must leave a,c,
		// with a not repeated.
		UnitBaseCtrl.JpCommandRunning("jp.normevio.setCaracterNameAdd('c');");
		UnitBaseCtrl.JpCommandRunning("jp.normevio.setCaracterNameAdd('a');");
		UnitBaseCtrl.JpCommandRunning("jp.normevio.setCaracterNameRemove('b');");
		assertEquals("a,c",IrcPlay.saved("CaracterName"));
		SwingUtilities.invokeAndWait(() -> {
			// With a,c listed, index 1 selects c; btnTop moves it first and btnReflect saves c,a.
			CharacterMove move = new CharacterMove(IrcCore.getJDialogBaseFrame(),new Vector(Arrays.asList("a","c")));
			CharacterMove.lstName.setSelectedIndex(1);
			move.btnTop.doClick();
			move.btnReflect.doClick();
		});
		assertEquals("c,a",IrcPlay.saved("CaracterName"));
	}

	@Test
	void jpSettingRefusesANonNumberWithTheJpPort() throws Exception{
		SwingUtilities.invokeAndWait(() -> {
			JpSetting setting = new JpSetting(IrcCore.getJDialogBaseFrame());
			// abc is no number, so ok must put back 10412, the JpPort from the properties.
			setting.PortText.setText("abc");
			setting.ok.doClick();
			assertEquals("10412",setting.PortText.getText());
		});
	}

	@Test
	void ftpAddressIsAnsweredAndReceived() throws Exception{
		irc.send(":userB!u@h PRIVMSG tester :JpCommand:jp.take.getServerData(\"FTP\");");
		// The program answers a JpCommand in a private message by sending its FTP address and port
		// back to the sender.
		assertEquals("privmsg userB :JpServerData:FTP " + IrcCore.getFtpIp() + " " + irc.intFtpPort,irc.in.readLine());
		// The reverse direction: a JpServerData line from userB sets where files will be sent.
		irc.send(":userB!u@h PRIVMSG tester :JpServerData:FTP 127.0.0.2 2999");
		IrcPlay.waitFor(() -> "127.0.0.2".equals(IrcCore.getSendFtpIp()));
		assertEquals(2999,IrcCore.getSendFtpPort());
	}

	@Test
	void fileSendGivesUpWhenThePeerNeverAnswers() throws Exception{
		IrcPlay.sendFile("userB","x.txt");
		// userB is never answered here, so the send must give up by itself.
		assertEquals("privmsg userB JpCommand:jp.take.getServerData(\"FTP\");",irc.in.readLine());
		// the event thread is free again before the test's timeout
		SwingUtilities.invokeAndWait(() -> {});
	}
}
