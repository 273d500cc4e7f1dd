/*
 * Builds one free-text question of a survey. createInputArea inflates a titled single-line
 * EditText into the input screen and keeps it in editText, and createConfirmArea adds a titled
 * TextView kept in confirmEditText. Every other method reads editText, so createInputArea must run
 * first, and showConfirm also needs createConfirmArea. createErrorMessage applies the required
 * rule, showConfirm copies the typed text to the confirm view, createSendData packs it as JSON and
 * clearInput empties it.
 */
package mylib.survey;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.taltaza.parkksbapp.R;

import mylib.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * テキストサーベイクラス.<br>
 */
public class SurveyText extends SurveyBase implements SurveyIf {

    /** 回答表示用テキストビュー */
    protected TextView confirmEditText;

    /** 入力用テキストビュー */
    protected EditText editText;

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout inputParent) throws JSONException {
        super.setInfo(json);

        // サーベイ毎の親レイアウトを生成
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so the parent only supplies layout params; the next
        // line attaches it, once per call.
        LinearLayout parents = (LinearLayout) inflater.inflate(R.layout.survey_parent, inputParent, false);
        inputParent.addView(parents);

        // サーベイでの題名を設定
        TextView title = (TextView) parents.findViewById(R.id.partsSurveyTitle);
        title.setText(surveyText + getRequireText());

        // テキストボックスを生成
        EditText editText = (EditText) inflater.inflate(R.layout.survey_parts_singleline, parents, false);
        parents.addView(editText);
        // A second call replaces this reference, which leaves the earlier view on screen but no
        // longer read.
        this.editText = editText;

        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout confirmParent, int margin_top) {
        // サーベイ毎の親レイアウトを生成
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout parents = (LinearLayout) inflater.inflate(R.layout.survey_parent, confirmParent, false);
        confirmParent.addView(parents);

        // サーベイでの題名を設定
        TextView title = (TextView) parents.findViewById(R.id.partsSurveyTitle);
        title.setText(surveyText + getRequireText());

        // 入力内容表示用テキストを生成
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.TOP | Gravity.LEFT);
        textView.setTextColor(Color.BLACK);
        textView.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // margin_top sets the gap between the title and the shown answer; the other margins stay
        // 0.
        linearParams.setMargins(0, margin_top, 0, 0);
        parents.addView(textView, linearParams);
        this.confirmEditText = textView;
    }

    @Override
    public String createErrorMessage() {
        String message = "";
        // Gives an error only when require is set and StringUtils.isEmptyTrm accepts the typed
        // text; otherwise the empty string means no message.
        if (require && StringUtils.isEmptyTrm(editText.getText().toString())) {
            message = surveyText + "を入力してください。";
        }
        return message;
    }

    @Override
    public void showConfirm() {
        confirmEditText.setText(editText.getText().toString());
    }

    @Override
    public JSONArray createSendData() throws JSONException {
        JSONArray send = new JSONArray();
        JSONObject json = new JSONObject();
        // Only text exactly equal to "" is left out, giving an empty array; text of just spaces,
        // such as "  ", still yields one entry with survey_id and the text.
        if (!"".equals(editText.getText().toString())) {
            json.put("survey_id", surveyId);
            json.put("question_id", "");
            json.put("result_text", editText.getText());
            send.put(json);
        }
        return send;
    }

    @Override
    public void clearInput() {
        editText.setText("");
    }
}
