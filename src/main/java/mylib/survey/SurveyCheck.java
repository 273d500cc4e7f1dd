/*
 * Builds a multiple-choice survey from check boxes, one per choice parsed by setQuestionList.
 * createInputArea must succeed first, because it fills questionList and the box list that the
 * other methods read. createConfirmArea then builds matching read-only TextViews tagged with the
 * same question ids. showConfirm hides the confirm rows whose boxes are unchecked,
 * createErrorMessage requires at least one checked box when the survey is required, and
 * createSendData emits one entry per checked box.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.taltaza.parkksbapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 選択肢の複数選択
 *
 */
public class SurveyCheck extends SurveyMultiItemBase implements SurveyIf {

    /**
     * CheckBoxのリスト
     */
    private List<CheckBox> checkBoxList;

    /**
     * 確認画面で使用するTextViewのリスト
     */
    private List<TextView> checkBoxList_confirm;

    /**
     * アンケート生成
     * アンケート内容をInputエリアに生成する。
     *
     * @param context
     * @param surveyJson
     * @param surveyInputLayout
     * @throws JSONException
     */
    @Override
    public boolean createInputArea(Context context, JSONObject surveyJson,
            LinearLayout surveyInputLayout) throws JSONException {
        // setQuestionListの前に実行
        setInfo(surveyJson);

        // アンケート項目のリスト生成
        if (!setQuestionList(surveyJson)) {
            // Returning false leaves the layout untouched, so the caller can skip this survey.
            // This happens when the question field is absent, is "null", or is an empty array.
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false and then added on the next line, so it is placed at the
        // end of the input layout.
        LinearLayout masterLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, surveyInputLayout, false);
        surveyInputLayout.addView(masterLayout);

        // アンケートタイトル
        TextView surveyTitle = (TextView) masterLayout.findViewById(R.id.partsSurveyTitle);
        surveyTitle.setText(surveyText + getRequireText());

        List<CheckBox> checkBoxList = new ArrayList<CheckBox>();
        for (AbstractMap.SimpleEntry<Integer, String> item : questionList) {
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.survey_parts_checkbox, masterLayout, false);
            checkBox.setText(item.getValue().toString());
            // The question id is kept as the view tag; showConfirm and createSendData read it back
            // by casting it to Integer.
            checkBox.setTag(item.getKey());
            masterLayout.addView(checkBox);
            checkBoxList.add(checkBox);
        }
        // Replaced on every call, so only the boxes from the latest call are validated, sent and
        // cleared.
        this.checkBoxList = checkBoxList;
        return true;
    }

    /**
     * 確認画面生成
     * アンケート生成と同じ順番、同じ個数TextViewを格納する（確認画面ではTextのみ表示）
     *
     * @param context
     * @param surveyConfirmLayout
     */
    @Override
    public void createConfirmArea(Context context, LinearLayout surveyConfirmLayout, int margin) {

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout masterLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, surveyConfirmLayout, false);
        surveyConfirmLayout.addView(masterLayout);

        // アンケートタイトル
        TextView surveyTitle = (TextView) masterLayout.findViewById(R.id.partsSurveyTitle);
        surveyTitle.setText(surveyText + getRequireText());

        List<TextView> checkBoxList = new ArrayList<TextView>();
        for (AbstractMap.SimpleEntry<Integer, String> item : questionList) {
            // Built in the same order as the input boxes and tagged with the same question id,
            // which is how showConfirm pairs each row with its box.
            TextView textView = new TextView(context);
            textView.setText(item.getValue().toString());
            textView.setTag(item.getKey());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
            textView.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Only a top margin is set, so rows are spaced by the margin the caller computed, for
            // example 15 pixels at density 1.5.
            layoutParams.setMargins(0, margin, 0, 0);

            masterLayout.addView(textView, layoutParams);
            checkBoxList.add(textView);
        }
        this.checkBoxList_confirm = checkBoxList;
    }

    /**
     * エラーメッセージを作成する
     * @return
     */
    @Override
    public String createErrorMessage() {
        String errorText = "";
        // Starts true so that a required survey with no checked box reports the error.
        Boolean error = true;

        if (require) {

            for (CheckBox checkBox : checkBoxList) {
                if (checkBox.isChecked()) {
                    error = false;
                    // One checked box is enough, so the loop stops at the first one.
                    break;
                }
            }

            if (error) {
                // Returns an empty string when the survey is optional or answered; SurveyList
                // drops empty messages.
                errorText = surveyText + "を選択してください。";
            }
        }
        return errorText;
    }

    /**
     * 入力された結果で確認画面のテキストを表示する
     */
    @Override
    public void showConfirm() {
        // 選択肢が選択されているかチェック
        Map<Integer, Boolean> statusMap = new HashMap<Integer, Boolean>();
        for (CheckBox checkBox : checkBoxList) {
            // Maps each question id to its box's state. If two choices shared an id, the later
            // box's state would decide both confirm rows.
            Integer questionId = (Integer) checkBox.getTag();
            if (checkBox.isChecked()) {
                statusMap.put(questionId, true);
            } else {
                statusMap.put(questionId, false);
            }
        }

        // 選択されたかどうかでGoneとVisibleを変更
        for (TextView checkBox : checkBoxList_confirm) {
            Integer questionId = (Integer) checkBox.getTag();
            // Unboxing assumes every confirm row's id is in the map, which holds when both areas
            // were built from the same questionList.
            if (statusMap.get(questionId)) {
                checkBox.setVisibility(View.VISIBLE);
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 送信データを作成する
     * @return
     * @throws JSONException
     */
    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyArray = new JSONArray();

        for (CheckBox checkBox : checkBoxList) {
            if (checkBox.isChecked()) {
                JSONObject surveyObj = new JSONObject();
                surveyObj.put("survey_id", surveyId);
                // Sends the numeric id taken from the tag. Unchecked boxes add nothing, so when
                // nothing is checked the array is empty.
                surveyObj.put("question_id", ((Integer) checkBox.getTag()).intValue());
                surveyObj.put("result_text", "");
                surveyArray.put(surveyObj);
            }
        }
        return surveyArray;
    }

    /**
     * 画面情報をクリアする
     */
    @Override
    public void clearInput() {
        for (CheckBox checkBox : checkBoxList) {
            // Only the check state is reset; the confirm rows keep their visibility until
            // showConfirm runs again.
            checkBox.setChecked(false);
        }
    }
}
