package jp.brisarex;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * メッセージ表示ユニット
 */
public class NavigateUnit extends UnitBaseCtrl{

	public void doAction(){
	}

	/**
	 * メッセージをダイアログに表示する
	 * @param strMassage メッセージ
	 * @param strLevel   レベル（Wは警告）
	 */
	public void setMassage(String strMassage,String strLevel){
		LogPrint.setLogPrint(strMassage,strLevel);
		int intType = "W".equals(strLevel) ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null,strMassage,"navigate",intType));
	}
}
