/*
 * Builds the same question as SurveyText but with a multi-line field. createInputArea inflates the
 * multiline layout into the inherited editText, and createConfirmArea builds a confirm view that
 * wraps its text. Validation, showConfirm, createSendData and clearInput are inherited unchanged
 * and read the fields set here, so the same call order applies.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * テキストエリアクラス.<br>
 */
public class SurveyTextarea extends SurveyText {

    @Override
    public boolean createInputArea(Context context, JSONObject json, LinearLayout inputParent) throws JSONException {
        super.setInfo(json);

        //サーベイ毎の親レイアウトを生成
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout parents = (LinearLayout) inflater.inflate(R.layout.survey_parent, inputParent, false);
        inputParent.addView(parents);

        //サーベイでの題名を設定
        TextView title = (TextView) parents.findViewById(R.id.partsSurveyTitle);
        title.setText(surveyText + getRequireText());

        //テキストエリアを生成
        EditText editText = (EditText) inflater.inflate(R.layout.survey_parts_multiline, parents, false);
        parents.addView(editText);
        // Stored in the inherited field so the inherited validation, confirm copy and send methods
        // read this multi-line view.
        this.editText = editText;

        return true;
    }

    @Override
    public void createConfirmArea(Context context, LinearLayout confirmParent, int margin_top) {
        //サーベイ毎の親レイアウトを生成
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout parents = (LinearLayout) inflater.inflate(R.layout.survey_parent, confirmParent, false);
        confirmParent.addView(parents);

        //サーベイでの題名を設定
        TextView title = (TextView) parents.findViewById(R.id.partsSurveyTitle);
        title.setText(surveyText + getRequireText());

        //入力内容表示用テキストを生成
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView.setGravity(Gravity.TOP | Gravity.LEFT);
        textView.setTextColor(Color.BLACK);
        textView.setInputType(InputType.TYPE_CLASS_TEXT);

        LinearLayout.LayoutParams linearParams
                = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Must follow setInputType above: a TYPE_CLASS_TEXT input type without a multi-line flag
        // makes the TextView single-line, and this call undoes that so long answers wrap on the
        // confirm screen.
        textView.setSingleLine(false);
        linearParams.setMargins(0, margin_top, 0, 0);
        parents.addView(textView, linearParams);
        confirmEditText = textView;
    }
}
