package jp.brisarex;

/**
 * 文字列の分割
 */
public class NaviGate {
	/**
	 * 最初の区切りより前
	 * @return String 区切りがなければnull
	 */
	public static String getBefore(String strData,String strSeparator){
		int intPos = strData.indexOf(strSeparator);
		if(intPos == -1){
			return null;
		}
		return strData.substring(0,intPos);
	}

	/**
	 * 最初の区切りより後
	 * @return String 区切りがなければnull
	 */
	public static String getAfter(String strData,String strSeparator){
		int intPos = strData.indexOf(strSeparator);
		if(intPos == -1){
			return null;
		}
		return strData.substring(intPos + strSeparator.length());
	}
}
