/*
 * Shows a notice in Hindi saying the chat is only for teacher–parent communication about a
 * student's progress, complaints, suggestions and queries, asking users not to share personal
 * matters, and noting that school management monitors the chat. The custom layout holds a "don't
 * show again" checkbox. Pressing OK writes false under "isChatWarning" in Paper storage, but only
 * if the box is checked, and then closes the fragment.
 */
package com.selmelor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import io.paperdb.Paper;

public class ChatWarningDialog extends AppCompatDialogFragment {

    CheckBox checkDontShowAgain;


    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the AlertDialog hosts the view.
        final View view = inflater.inflate(R.layout.warning_chat_dialog_layout, null);

            builder.setView(view)
                    .setCancelable(false)
                    .setTitle("महत्वपूर्ण सूचना")
                    .setMessage(
                            "यह सुविधा सिर्फ विद्यार्थी की प्रोग्रेस रिपोर्ट, " +
                            "शिकायत, सुझाव, पूछताछ " +
                            "या जानकारी के लिए अध्यापक व अभिभावक के बीच संवाद के लिए है " +
                            "कृपया कोई व्यक्तिगत सवाल या जानकारी शेयर ना करें \n" +
                            " NOTE: यह चैट गुणवत्ता प्रशिक्षण के लिए स्कूल प्रबंधन द्वारा मॉनिटर की जा रही है")
                    .setNegativeButton("", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setPositiveButton("OK", (dialog, which) -> {

                        // Looked up from the inflated view only when OK is pressed, so it reflects
                        // the box's state at that moment.
                        checkDontShowAgain = view.findViewById(R.id.checkDontShowAgain);

                        // Paper is initialized with the activity before writing. An unchecked box
                        // leaves any stored flag unchanged.
                        if (checkDontShowAgain.isChecked()) {
                            Paper.init(getActivity());
                            Paper.book().write("isChatWarning", false);
                        }

                        ChatWarningDialog.this.dismiss();
                    });
        return builder.create();
    }
}
