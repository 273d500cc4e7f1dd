/*
 * Lists point-earning actions, each paired with a string type code and a Japanese label; getType
 * returns the code, e.g. "4" for MESSAGE.
 */
package mylib;

public enum PointAction {
	LOGIN("1", "ログイン"),
	MOVIE("3", "動画・写真投稿"),
	MESSAGE("4", "メッセージ投稿"),
	PRIZE("5", "プレゼント企画応募");
	
	private final String type;
	private final String name;
	
	PointAction(String type, String name){
		this.type = type;
		this.name = name;
	}
	
	public String getType(){
		return type;
	}
}
