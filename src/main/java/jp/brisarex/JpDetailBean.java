package jp.brisarex;

/**
 * JP詳細情報
 */
public class JpDetailBean {
	/**
	 * ローカルユニット名
	 * @return String
	 */
	public static String getlocalunit(){
		return JpCommandRunning.getLocalUnitNM("localunit");
	}
}
