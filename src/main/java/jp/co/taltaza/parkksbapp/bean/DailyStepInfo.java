/*
 * Holds one step total for one date, used for daily and per-weekday step figures.
 */
package jp.co.taltaza.parkksbapp.bean;

//********************************************************************
// クラス名	:	DailyStepInfo
// 機能概要	:	歩数計動作用 日別・曜日別歩数計格納クラス。
//			:
//********************************************************************
public class DailyStepInfo implements Cloneable {
	
	// 日にち（YYYY-MM-DD 形式）
	public String date;
	// 端末が記録した歩数
	public long count;

	public DailyStepInfo(String date, long count) {
		this.date = date;
		this.count = count;
	}

	@Override
	public DailyStepInfo clone(){
		// Shallow copy via Object.clone; both fields are immutable values, so the copy shares
		// nothing mutable. Returns null only if super.clone throws.
		DailyStepInfo clone = null;
		try {
			clone = (DailyStepInfo) super.clone();
		} catch (Exception e){
			e.printStackTrace();
		}
		return clone;
	}

}
