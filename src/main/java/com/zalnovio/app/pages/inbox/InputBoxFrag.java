package com.zalnovio.app.pages.inbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalnovio.app.ConduitFragAct;
import com.zalnovio.app.R;
import com.zalnovio.app.layout.LayoutApplier;

/**
 * Input bar with a text field and a send button, shown by ConduitFragAct.showInputBox. The
 * arguments "hintTxt", "initialTxt" and "sendBtnTxt" fill the field's hint, its text and the button
 * title; a press on send hands the text to ConduitFragAct.inputSendClicked.
 */
public class InputBoxFrag extends Fragment {

	public static final String KEY_HINT_TXT = "hintTxt";
	public static final String KEY_INITIAL_TXT = "initialTxt";
	public static final String KEY_SEND_BTN_TXT = "sendBtnTxt";

	/**
	 * Receives the text of the input box when send is pressed.
	 */
	public interface InputBoxListener {
		void sendButtonClicked(String text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.input_box, container, false);
		final EditText input = (EditText) root.findViewById(R.id.input_box_et);
		Button sendBtn = (Button) root.findViewById(R.id.input_box_send_btn);

		Bundle args = getArguments();
		if (args != null) {
			// A missing key gives null, which leaves the field without hint or text.
			input.setHint(args.getString(KEY_HINT_TXT));
			input.setText(args.getString(KEY_INITIAL_TXT));
			String sendBtnTxt = args.getString(KEY_SEND_BTN_TXT);
			// Without a title the button keeps the one from the layout.
			if (sendBtnTxt != null) {
				sendBtn.setText(sendBtnTxt);
			}
		}

		// The host activity must be a ConduitFragAct, or the cast throws on the first press.
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ConduitFragAct) getActivity()).inputSendClicked(input.getText().toString());
			}
		});

		// Applied after the texts are set, over the whole inflated view.
		LayoutApplier.getInstance().applyColors(root);
		return root;
	}
}
