/*
 * Parses the choice list shared by the check box, radio and spinner surveys into ordered (question
 * id, text) pairs, which subclasses use to render and tag their views.
 */
package mylib.survey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 複数の選択肢が存在するアンケートの基底クラス
 *
 */
public class SurveyMultiItemBase extends SurveyBase {

	/**
	 * アンケートの選択肢（IDとテキスト）
	 */
	protected List<AbstractMap.SimpleEntry<Integer, String>> questionList;

	/**
	 * 選択肢のリストを生成する
	 *
	 * @param surveyJson
	 * @return
	 * @throws JSONException
	 */
	protected boolean setQuestionList(JSONObject surveyJson) throws JSONException {
		JSONArray questionArray;
		String questionListStr = surveyJson.optString("question");
		// optString yields "" for a missing field and "null" for a JSON null, so both end the
		// parse with false and leave questionList as it was.
		if (questionListStr == null || questionListStr.length() == 0 || "null".equals(questionListStr))
			return false;

		// Accepts either a string holding JSON array text or a nested array, since optString
		// returns an array as its JSON text; invalid text throws JSONException.
		questionArray = new JSONArray(questionListStr);
		if (questionArray.length() == 0)
			return false;

		int questionLength = questionArray.length();
		JSONObject questionJson;
		questionList = new ArrayList<AbstractMap.SimpleEntry<Integer, String>>();
		for (int index = 0; index < questionLength; index++) {
			questionJson = questionArray.getJSONObject(index);
			int questionId = questionJson.getInt("question_id");
			String questionText = questionJson.optString("question_text", "");
			AbstractMap.SimpleEntry<Integer, String> item = new AbstractMap.SimpleEntry<Integer, String>(questionId, questionText);
			questionList.add(item);
		}
		return true;
	}
}
