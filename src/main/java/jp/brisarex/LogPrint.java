package jp.brisarex;

/**
 * ログ出力（レベル E,W,I,D）
 */
public class LogPrint {
	public static void setLogPrint(Object objOut,String strLevel){
		System.out.println(new StringBuffer("[").append(strLevel).append("] ").append(objOut).toString());
	}

	public static void setLogPrint(Object objTarget,Object objOut,String strLevel){
		System.out.println(new StringBuffer("[").append(strLevel).append("] ").append(objTarget.getClass().getSimpleName()).append(" ").append(objOut).toString());
	}
}
