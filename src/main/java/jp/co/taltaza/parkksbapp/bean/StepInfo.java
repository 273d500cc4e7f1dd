/*
 * Mutable holder for one step reading: latest counter value, step count, timestamp and device time
 * string.
 */
package jp.co.taltaza.parkksbapp.bean;

//********************************************************************
// クラス名	:	StepInfo
// 機能概要	:	歩数計動作用に保持する歩数情報クラス。
//			:
//********************************************************************
public class StepInfo implements Cloneable {
	
	/**
	 * Nothing in this class assigns id, so a new instance reports 0.
	 */
	private int id;
	public int getId()
	{
		return this.id;
	}
	public int latestValue;
	// 端末が記録した歩数
	public int stepcount;
	public long timestamp;
	// 記録時の日時（端末の日時情報であり、サーバーとの同期がとれているとは限らない）
	public String deviceTime;

	public StepInfo() {
		// -1 marks an instance whose latestValue has not been filled in yet.
		this.latestValue = -1; // 初期化フラグ用
		this.stepcount = 0;
		this.timestamp = 0;
	}

	@Override
	public StepInfo clone(){
		StepInfo clone = null;
		try {
			// Shallow copy; the String field is shared, but it is immutable.
			clone = (StepInfo) super.clone();
		} catch (Exception e){
			e.printStackTrace();
		}
		return clone;
	}

}
