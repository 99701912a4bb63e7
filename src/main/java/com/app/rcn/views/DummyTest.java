/*
 * Screen with a text field, three selectable fields and a send button whose handler does nothing.
 * onCreate checks the three fields in a fixed order for one that is selected and deselects the
 * other two, so after the check at most one remains selected.
 */
package com.app.rcn.views;

import android.os.Bundle;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.app.rcn.R;

public class DummyTest extends BaseActivity {

    @BindView(R.id.editText_dummy_text)
    EditText editText_dummy_text;

    @BindView(R.id.checkedAll)
    EditText checkedAll;

    @BindView(R.id.checkediOS)
    EditText checkediOS;

    @BindView(R.id.checkedAndroid)
    EditText checkedAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_test);

        // Order decides ties: if all three start selected, checkedAll keeps its selection and the
        // other two are cleared.
        if (checkedAll.isSelected()) {
            checkediOS.setSelected(false);
            checkedAndroid.setSelected(false);
        } else if (checkediOS.isSelected()) {
            checkedAll.setSelected(false);
            checkedAndroid.setSelected(false);
        } else if (checkedAndroid.isSelected()) {
            checkediOS.setSelected(false);
            checkedAll.setSelected(false);
        }
    }

    @OnClick(R.id.button_dummy_text)
    public void onClickSend() {

    }

}
