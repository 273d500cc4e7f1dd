/*
 * Builds a single-choice survey shown as a spinner whose first entry is a blank placeholder,
 * followed by one entry per parsed choice keyed by the question id as text. The confirm area is a
 * single TextView, which showConfirm fills with the selected choice's label or clears when the
 * placeholder is selected. The placeholder's empty key marks "no answer" for both the required
 * check and createSendData, and clearInput returns the spinner to it.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.AbstractMap;

import jp.co.taltaza.parkksbapp.KeyValuePair;
import jp.co.taltaza.parkksbapp.PairAdapter;
import jp.co.taltaza.parkksbapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 選択肢から排他選択
 *
 */
public class SurveySelect extends SurveyMultiItemBase implements SurveyIf {

    /**
     * アンケート回答箇所のクラス
     */
    Spinner spinner;

    /**
     * 確認画面で使用するTextView
     */
    TextView confirmEditText;

    /**
     *
     * アンケートの枠組みや内容を生成する
     *
     */
    @Override
    public boolean createInputArea(Context context,
            JSONObject surveyJson, LinearLayout surveyInputLayout) throws JSONException {
        // setQuestionListの前に実行
        setInfo(surveyJson);

        // アンケート項目のリスト生成
        if (!setQuestionList(surveyJson)) {
            // Returning before any inflation means a survey with no choices adds no views.
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout masterLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, surveyInputLayout, false);
        surveyInputLayout.addView(masterLayout);

        // アンケートタイトル
        TextView surveyTitle = (TextView) masterLayout.findViewById(R.id.partsSurveyTitle);
        surveyTitle.setText(surveyText + getRequireText());

        LinearLayout childLayout = (LinearLayout) inflater.inflate(R.layout.survey_parts_spinner, masterLayout, false);
        Spinner spinner = (Spinner) childLayout.findViewById(R.id.partsSurveySp);

        // Each row uses the survey_spinner layout, while the opened list uses
        // survey_spinner_dropdown, which is set below.
        PairAdapter adapter = new PairAdapter(context, R.layout.survey_spinner);
        // The placeholder sits at position 0 with an empty key, and the spinner starts on it, so
        // no choice counts as selected until the user picks one.
        adapter.add(new KeyValuePair("", ""));
        for (AbstractMap.SimpleEntry<Integer, String> item : questionList) {
            Integer questionId = (Integer) item.getKey();
            String text = item.getValue();
            // The id is stored as its decimal string, for example 12 becomes "12", and
            // createSendData sends that key unchanged.
            adapter.add(new KeyValuePair(questionId.toString(), text));
        }
        adapter.setDropDownViewResource(R.layout.survey_spinner_dropdown);

        spinner.setAdapter(adapter);
        masterLayout.addView(childLayout);
        this.spinner = spinner;

        return true;
    }

    /**
     *
     * 確認画面の生成
     *
     */
    @Override
    public void createConfirmArea(Context context,
            LinearLayout surveyConfirmLayout, int margin) {

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout masterLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, surveyConfirmLayout, false);
        surveyConfirmLayout.addView(masterLayout);

        // アンケートタイトル
        TextView surveyTitle = (TextView) masterLayout.findViewById(R.id.partsSurveyTitle);
        surveyTitle.setText(surveyText + getRequireText());

        // A display-only view despite its name; showConfirm writes the chosen label into it.
        TextView editText = new TextView(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setTextColor(Color.BLACK);

        // 単一行のテキスト入力
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, margin, 0, 0);

        masterLayout.addView(editText, layoutParams);
        this.confirmEditText = editText;
    }

    /**
     * エラーメッセージを作成する
     * @return
     */
    @Override
    public String createErrorMessage() {
        String errorText = "";

        if (require) {
            // The cast holds because the adapter is filled only with KeyValuePair items.
            KeyValuePair kv = (KeyValuePair) spinner.getSelectedItem();
            // An empty or null key means the placeholder is selected.
            if ("".equals(kv.getKey()) || kv.getKey() == null) {
                errorText = surveyText + "を選択してください。";
            }
        }
        return errorText;
    }

    /**
     * 入力された結果の値を、確認画面に表示する
     */
    @Override
    public void showConfirm() {
        KeyValuePair kv = (KeyValuePair)spinner.getSelectedItem();

        // When the placeholder is selected, the confirm view shows nothing.
        if ("".equals(kv.getKey())) {
            confirmEditText.setText("");
        } else {
            confirmEditText.setText(kv.getValue());
        }
    }

    /**
     * サーバ送信するデータを生成する
     * @return
     * @throws JSONException
     */
    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyArray = new JSONArray();
        JSONObject surveyObj = new JSONObject();

        // アンケートが選択されたかチェック
        KeyValuePair kv = (KeyValuePair) spinner.getSelectedItem();
        // When nothing is chosen, an empty array is returned instead of an entry.
        if ("".equals(kv.getKey()) || kv.getKey() == null)
            return surveyArray;

        surveyObj.put("survey_id", surveyId);
        // Unlike the radio and check surveys, question_id is sent as the key text from the adapter
        // rather than as an int.
        surveyObj.put("question_id", kv.getKey());
        surveyObj.put("result_text", "");
        surveyArray.put(surveyObj);

        return surveyArray;
    }

    @Override
    public void clearInput() {
        // Position 0 is the blank placeholder, so after clearing, every other method treats the
        // survey as unanswered.
        spinner.setSelection(0);
    }

}
