package jp.brisarex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UnitBaseCtrlTest {
	/** 呼ばれたものを記録するユニット */
	public static class RecordUnit extends UnitBaseCtrl{
		ArrayList<String> lstCalled = new ArrayList<String>();
		public void doAction(){
			getUnitDetail().addUnitListener("watch");
		}
		public void UnitInterfaceListener(String strKeyWord){
			lstCalled.add(strKeyWord + "=" + getUnitDetail().getString(strKeyWord));
		}
		public void setCall(String strA,int intB,boolean blnC){
			lstCalled.add(strA + "|" + intB + "|" + blnC);
		}
	}

	static RecordUnit parent = new RecordUnit();
	static RecordUnit child = new RecordUnit();

	@BeforeAll
	static void start(){
		UnitBaseCtrl.setUnitStart("jp.test.parent",parent);
		UnitBaseCtrl.setUnitStart("jp.test.parent.child",child);
	}

	@Test
	void callWithQuotedArguments(){
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.setCall( 'a,b.c', 2121 , true);");
		assertEquals("a,b.c|2121|true",parent.lstCalled.get(parent.lstCalled.size() - 1));
	}

	@Test
	void interfaceFormSetsKeyAndFiresListener(){
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.watch.host.common.x.setString('a','b');");
		assertEquals("watch=host.common.x.setString('a','b');",parent.lstCalled.get(parent.lstCalled.size() - 1));
		int intBefore = parent.lstCalled.size();
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.setString('quiet','1');");
		assertEquals(intBefore,parent.lstCalled.size());
		assertEquals("1",UnitBaseCtrl.JpCommandRunning("jp.test.parent.getString('quiet');"));
	}

	@Test
	void longestPathAndCommonName(){
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.child.setString('where','child');");
		assertEquals("child",child.getUnitDetail().getString("where"));
		assertNull(parent.getUnitDetail().getString("where"));
		UnitBaseCtrl.JpCommandRunning("jp.common.child.setboolean('flag',false);");
		assertEquals("false",child.getUnitDetail().getString("flag"));
	}

	@Test
	void replyAnswersGetString(){
		parent.getUnitDetail().setString("FtpPort","2121");
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.setReply('FtpPort','jp.test.parent.child','watch');");
		UnitBaseCtrl.JpCommandRunning("jp.test.parent.getString('FtpPort');");
		assertEquals("watch=2121",child.lstCalled.get(child.lstCalled.size() - 1));
	}

	@Test
	void naviGateWithoutSeparatorIsNull(){
		assertNull(NaviGate.getBefore("abc","."));
		assertNull(NaviGate.getAfter("abc","."));
		assertEquals("b.c",NaviGate.getAfter("a.b.c","."));
	}
}
