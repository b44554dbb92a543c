/*
 * Dialog for reordering character names: the user selects a name, moves it with four buttons, then
 * applies the order. Each move builds a new Vector from the current list model and installs it
 * with setListData, so the JList itself holds the working order. Applying joins the names with
 * commas into one string and passes it, escaped, to UnitBaseCtrl.JpCommandRunning as the
 * CaracterName setting, then closes the dialog.
 */
package jp.normevio;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

import jp.brisarex.UnitBaseCtrl;

class CharacterMove extends JDialog implements ActionListener{
	JButton btnReflect,btnExit,btnTop,btnUp,btnDown,btnBottom;
	/**
	 * Static and replaced by each constructor, so the newest dialog's list is the one reordered.
	 */
	static JList lstName;

	public CharacterMove(Frame myFrame,Vector vecNameListData){
		super(myFrame,"キャラクター名移動");
		getContentPane().setLayout(new FlowLayout());
		setBounds(0,0, 400, 200);

		JPanel pnlMain=new JPanel();
		pnlMain.setLayout(new BorderLayout());

		JLabel lblMessage=new JLabel("　　　　　　表示順を変更後反映してください　　　",JLabel.CENTER);
		pnlMain.add(lblMessage,BorderLayout.NORTH);

		lstName=new JList(vecNameListData);

		JScrollPane scrollPane=new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(200,80));
		scrollPane.getViewport().setView(lstName);

		pnlMain.add(scrollPane,BorderLayout.CENTER);

		JPanel pnlMove=new JPanel();
		pnlMove.setLayout(new GridLayout(4,1));

		btnTop=new JButton("先頭へ");
		btnTop.addActionListener(this);
		pnlMove.add(btnTop);

		btnUp=new JButton("一つ上へ");
		btnUp.addActionListener(this);
		pnlMove.add(btnUp);

		btnDown=new JButton("一つ下へ");
		btnDown.addActionListener(this);
		pnlMove.add(btnDown);

		btnBottom=new JButton("末尾へ");
		btnBottom.addActionListener(this);
		pnlMove.add(btnBottom);

		pnlMain.add(pnlMove,BorderLayout.EAST);

		JPanel pnlAction=new JPanel();

		btnReflect=new JButton("変更反映");
		btnReflect.addActionListener(this);

		btnExit=new JButton("閉じる");
		btnExit.addActionListener(this);

		pnlAction.add(btnReflect);
		pnlAction.add(btnExit);
		pnlMain.add(pnlAction,BorderLayout.SOUTH);

		getContentPane().add(pnlMain);

	}
	public void actionPerformed(ActionEvent evt){
		if(btnTop==evt.getSource()){
			Vector vecNameListData=new Vector();
			ListModel tmpList=lstName.getModel();
			int intSelectedIndex=lstName.getSelectedIndex();
			String strSelectedValue="";

			// The selected value goes first, then every other element is copied by index, so a
			// duplicate name elsewhere stays. With no selection the index is -1, nothing is
			// skipped, and the list comes back unchanged.
			if(!lstName.isSelectionEmpty()){
				strSelectedValue=(String)lstName.getSelectedValue();
				vecNameListData.add(strSelectedValue);
			}
			for(int intCountName=0;intCountName<tmpList.getSize();intCountName++){
				if(intCountName!=intSelectedIndex){
					vecNameListData.add(tmpList.getElementAt(intCountName));
				}
			}

			// setListData installs a new model, and JList clears the selection when its model
			// changes.
			lstName.setListData(vecNameListData);

		}else if(btnUp==evt.getSource()){
			Vector vecNameListData=new Vector();
			ListModel tmpList=lstName.getModel();
			int intSelectedIndex=lstName.getSelectedIndex();
			String strSelectedValue="";

			// Index 1 has no element at s-2 to follow, so the selected value is put at the front
			// here; [A,B,C,D] with B selected gives [B,A,C,D].
			if(intSelectedIndex==1){
				strSelectedValue=(String)lstName.getSelectedValue();
				vecNameListData.add(strSelectedValue);
			}
			for(int intCountName=0;intCountName<tmpList.getSize();intCountName++){
				// For index 1 or higher, every other element is copied and the selected value is
				// inserted right after index s-2; in [A,B,C,D] with C (index 2) selected this
				// yields [A,C,B,D]. At index 0 or with no selection the list is copied unchanged.
				if(lstName.getSelectedIndex()-2>=-1){
					if(intCountName!=intSelectedIndex){
						vecNameListData.add(tmpList.getElementAt(intCountName));
					}
					if(intCountName==intSelectedIndex-2){
						strSelectedValue=(String)lstName.getSelectedValue();
						vecNameListData.add(strSelectedValue);
					}

				}else{
					vecNameListData.add(tmpList.getElementAt(intCountName));
				}
			}

			lstName.setListData(vecNameListData);
			// Reselecting at the new index lets repeated presses keep moving the same name.
			if(intSelectedIndex>0){
				lstName.setSelectedIndex(intSelectedIndex-1);
			}

		}else if(btnDown==evt.getSource()){
			Vector vecNameListData=new Vector();
			ListModel tmpList=lstName.getModel();
			int intSelectedIndex=lstName.getSelectedIndex();
			String strSelectedValue="";



			for(int intCountName=0;intCountName<tmpList.getSize();intCountName++){
				// A move happens only when something is selected and it isn't the last element.
				// The selected value is placed right after its old successor, so [A,B,C,D] with B
				// (index 1) selected becomes [A,C,B,D].
				if(!lstName.isSelectionEmpty()&lstName.getSelectedIndex()+1<tmpList.getSize()){
					if(intCountName!=intSelectedIndex){
						vecNameListData.add(tmpList.getElementAt(intCountName));
					}
					if(intCountName==lstName.getSelectedIndex()+1){
						strSelectedValue=(String)lstName.getSelectedValue();
						vecNameListData.add(strSelectedValue);
					}

				}else{
					vecNameListData.add(tmpList.getElementAt(intCountName));
				}
			}

			lstName.setListData(vecNameListData);
			// Reselect the moved name at s+1; skipped when nothing was selected or the selection
			// was last.
			if(intSelectedIndex>-1&tmpList.getSize()>intSelectedIndex+1){
				lstName.setSelectedIndex(intSelectedIndex+1);
			}

		}else if(btnBottom==evt.getSource()){
			Vector vecNameListData=new Vector();
			ListModel tmpList=lstName.getModel();
			int intSelectedIndex=lstName.getSelectedIndex();
			String strSelectedValue="";

			for(int intCountName=0;intCountName<tmpList.getSize();intCountName++){
				if(intCountName!=intSelectedIndex){
					vecNameListData.add(tmpList.getElementAt(intCountName));
				}
			}
			// The mirror of the top button: the other elements come first and the selected value
			// is appended. With no selection the list is unchanged.
			if(!lstName.isSelectionEmpty()){
				strSelectedValue=(String)lstName.getSelectedValue();
				vecNameListData.add(strSelectedValue);
			}

			lstName.setListData(vecNameListData);

		}else if(btnReflect==evt.getSource()){
			Vector vecNameListData=new Vector();
			ListModel tmpList=lstName.getModel();

			for(int intCountName=0;intCountName<tmpList.getSize();intCountName++){
				vecNameListData.add(tmpList.getElementAt(intCountName));
			}

			lstName.setListData(vecNameListData);

			String SetingNameList="";
			boolean chkNameNoFirst=false;

			// A comma goes before every name but the first, so [A,B,C] gives "A,B,C" and an empty
			// list gives an empty string.
			for(int intNameList=0;intNameList<vecNameListData.size();intNameList++){
				if(chkNameNoFirst){
					SetingNameList=new StringBuffer(String.valueOf(SetingNameList)).append(",").toString();
				}
				SetingNameList=new StringBuffer(String.valueOf(SetingNameList)).append(vecNameListData.get(intNameList)).toString();
				chkNameNoFirst=true;
			}
			UnitBaseCtrl.JpCommandRunning(new StringBuffer("jp.normevio.setString('CaracterName','").append(UnitBaseCtrl.getEscape(SetingNameList)).append("');").toString());
			setVisible(false);
			dispose();

		}else if(btnExit==evt.getSource()){
			setVisible(false);
			dispose();
		}
	}
}
