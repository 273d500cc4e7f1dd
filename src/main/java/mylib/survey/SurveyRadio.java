/*
 * Builds a single-choice survey as a RadioGroup of buttons, one per parsed choice, each tagged
 * with its question id. createInputArea must succeed before the other methods run, because it sets
 * questionList and radioGroup. createConfirmArea then adds one TextView per choice, keyed by
 * question id. The checked button's tag drives the confirm display, the required check and the
 * send data, and clearInput empties the selection.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import jp.co.taltaza.parkksbapp.AppModel;
import jp.co.taltaza.parkksbapp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 選択肢から排他選択
 *
 */
public class SurveyRadio extends SurveyMultiItemBase implements SurveyIf {

    /**
     * アンケート回答箇所のクラス
     */
    private RadioGroup radioGroup;

    /**
     * 確認画面で使用するTextViewのMap
     */
    private Map<Integer, TextView> radioButtons_confirm;

    /**
     * アンケートの枠組みや内容を生成する
     * @param context
     * @param surveyJson
     * @param surveyInputLayout
     * @return
     * @throws JSONException
     */
    @Override
    public boolean createInputArea(Context context, JSONObject surveyJson,
            LinearLayout surveyInputLayout) throws JSONException {
        // setQuestionListの前に実行
        setInfo(surveyJson);

        // アンケート項目のリスト生成
        if (!setQuestionList(surveyJson)) {
            // False means no choices were parsed, and SurveyList then drops this survey without
            // building a confirm area.
            return false;
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        LinearLayout masterLayout = (LinearLayout) inflater.inflate(R.layout.survey_parent, surveyInputLayout, false);
        surveyInputLayout.addView(masterLayout);

        // アンケートタイトル
        TextView surveyTitle = (TextView) masterLayout.findViewById(R.id.partsSurveyTitle);
        surveyTitle.setText(surveyText + getRequireText());

        // radioButtonの同じグループであること（一応ソースで設定）
        RadioGroup radioGroup = new RadioGroup(context);

        // 選択肢ごとにRadioButtonを生成
        RadioButton radioButton;
        for (AbstractMap.SimpleEntry<Integer, String> item : questionList) {
            radioButton = new RadioButton(context);
            radioButton.setText(item.getValue().toString());
            // Input buttons use 14sp, while the confirm rows use 15sp.
            radioButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The tag carries the question id; the view id set below is used only for the
            // RadioGroup's own tracking of the checked button.
            radioButton.setTag(item.getKey());

            // RadioGroupで選択状態を管理するためにIDを個別に設定する
            radioButton.setId(View.generateViewId());
            // The buttons are added to the group rather than to masterLayout, so only one of them
            // can be checked at a time.
            radioGroup.addView(radioButton, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        }
        masterLayout.addView(radioGroup);
        // Kept for createErrorMessage, showConfirm, createSendData and clearInput, which all read
        // it without a null check.
        this.radioGroup = radioGroup;

        return true;
    }

    /**
     * 確認画面生成
     * 入力結果を表示するためにTextViewを生成する
     * アンケート生成と同じ順番で場所を作成する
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

        Map<Integer, TextView> radioButtons = new HashMap<Integer, TextView>();
        for (AbstractMap.SimpleEntry<Integer, String> item : questionList) {
            TextView textView = new TextView(context);
            textView.setText(item.getValue().toString());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            textView.setGravity(Gravity.TOP | Gravity.LEFT);
            textView.setTextColor(Color.BLACK);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, margin, 0, 0);

            masterLayout.addView(textView, layoutParams);

            // Keyed by question id so that showConfirm can find the row for the checked button's
            // tag without relying on position.
            radioButtons.put((Integer) item.getKey(), textView);
        }
        // HashMap order is unspecified, but showConfirm only toggles visibility, so the on-screen
        // order still follows questionList.
        this.radioButtons_confirm = radioButtons;
    }

    /**
     * エラーメッセージを作成する
     * @return
     */
    @Override
    public String createErrorMessage() {
        String errorText = "";

        if (require) {
            // getCheckedRadioButtonId returns View.NO_ID when nothing is checked, which is the
            // only error case.
            if (radioGroup.getCheckedRadioButtonId() == View.NO_ID) {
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
        // 回答のIDの取得
        int viewId = radioGroup.getCheckedRadioButtonId();

        // 回答を取得するIdが存在しない場合は、View.NO_IDが取得される
        int questionId = View.NO_ID;

        // 回答IDの特定
        if (viewId != View.NO_ID) {
            // Looks up the checked button by its generated id to read back the question id from
            // its tag.
            RadioButton radioButton = (RadioButton) radioGroup.findViewById(viewId);
            questionId = (Integer) radioButton.getTag();
        }

        // radioButtons_confirmのすべてのIDに対して処理を行う
        Map<Integer, TextView> myRadioMap = (Map<Integer, TextView>) AppModel.autoCast(radioButtons_confirm);
        // Every confirm row is visited, so rows shown for an earlier answer are hidden again.
        for (Integer itemId : myRadioMap.keySet()) {
            TextView textView = myRadioMap.get(itemId);

            // 選択された回答のみ表示状態に変更する
            if (itemId == questionId) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 選択結果からサーバ登録する値を生成して返す
     * REQUEST_JSON用
     *
     * @return
     * @throws JSONException
     */
    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray surveyArray = new JSONArray();

        // 回答が選択されていればデータを生成
        int viewId = radioGroup.getCheckedRadioButtonId();
        if (viewId != View.NO_ID) {
            RadioButton radioButton = (RadioButton) radioGroup.findViewById(viewId);
            JSONObject surveyObj = new JSONObject();
            surveyObj.put("survey_id", surveyId);
            // At most one entry is sent, carrying the numeric question id; an unanswered survey
            // sends an empty array.
            surveyObj.put("question_id", ((Integer) radioButton.getTag()).intValue());
            surveyObj.put("result_text", "");
            surveyArray.put(surveyObj);
        }
        return surveyArray;
    }

    /**
     * 画面情報をクリアする
     */
    @Override
    public void clearInput() {
        // Unchecks the group so that getCheckedRadioButtonId returns View.NO_ID again. The confirm
        // rows are untouched until showConfirm runs.
        radioGroup.clearCheck();
    }

}
