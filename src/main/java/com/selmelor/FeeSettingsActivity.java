/*
 * Edits the fee settings stored under Fee_Management/Fee_Settings. Each control starts from the
 * value already held in AnalyticsApplication's static fields, and each change writes its own child
 * key back to the database. The switches save whenever they are toggled, and the grace-period
 * slider saves when it is released. The two dialogs change the transaction password and the fee
 * info message text. keepSynced keeps this node cached and synced on the device while the app
 * runs.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class FeeSettingsActivity extends AboutActivity {
    IndicatorSeekBar seekBar;
    CardView cardChangeFeePassword;
    Switch switchOnlinePayments, switchBlockUnpaid, switchFeeInfoMessage, switchBusFeeStatus;
    TextView txtCurrentTime;
    private DatabaseReference feeSettingsRef;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_settings);

        seekBar = findViewById(R.id.timeSeekbar);
        cardChangeFeePassword = findViewById(R.id.cardChangeFeePassword);
        switchOnlinePayments = findViewById(R.id.switchOnlinePayments);
        switchBlockUnpaid = findViewById(R.id.switchBlockUnpaid);
        switchFeeInfoMessage = findViewById(R.id.switchFeeInfoMessage);
        switchBusFeeStatus = findViewById(R.id.switchBusFeeStatus);

        // GRACE_PERIOD is stored as a string (see the slider handler) and must parse as an
        // integer, or Integer.parseInt throws and onCreate fails.
        seekBar.setProgress(Integer.parseInt(AnalyticsApplication.GRACE_PERIOD));

        txtCurrentTime = findViewById(R.id.txtCurrentTime);
        txtCurrentTime.setText("Current Grace Time:  " + AnalyticsApplication.GRACE_PERIOD + " Days");

        feeSettingsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Fee_Management").child("Fee_Settings");
        feeSettingsRef.keepSynced(true);

        // Each switch gets its stored state before its listener is attached, so the initial
        // setChecked does not write the same value straight back to the database.
        try {
            switchOnlinePayments.setChecked(AnalyticsApplication.ONLINE_PAYMENTS_STATUS);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Each toggle writes a boolean straight away, without a completion check or a message to
        // the user.
        switchOnlinePayments.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                feeSettingsRef.child("ONLINE_PAYMENTS_STATUS").setValue(isChecked);
            }
        });

        try {
            switchBlockUnpaid.setChecked(AnalyticsApplication.BLOCK_UNPAID_STATUS);
        }catch (Exception e){
            e.printStackTrace();
        }

        switchBlockUnpaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                feeSettingsRef.child("BLOCK_UNPAID_STATUS").setValue(isChecked);
            }
        });

        // Only onStopTrackingTouch saves, so dragging writes once on release rather than on every
        // step.
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                int Days = seekBar.getProgress();
                // The day count is written as a string, the same form that onCreate parses.
                // Releasing the slider at 7 writes "7".
                feeSettingsRef.child("GRACE_PERIOD").setValue(Days+"").addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            // The label changes only after a successful write, so a failed save
                            // leaves the old value displayed.
                            txtCurrentTime.setText("Current Time:  " + Days + " Days");
                            Toast.makeText(FeeSettingsActivity.this, "Grace Period time saved to: "+Days+" Days", Toast.LENGTH_LONG).show();
                        }else {
                            Toast.makeText(FeeSettingsActivity.this, "Failed to update Grace Period.. Try again later", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        setInfoMessage();
        setSwitchBusFeeStatus();

        cardChangeFeePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });
    }

    /**
     * Follows the same pattern as the other switches: set the stored state first, then attach a
     * listener that saves BUS_FEE_STATUS.
     */
    private void setSwitchBusFeeStatus() {
        try {
            switchBusFeeStatus.setChecked(AnalyticsApplication.BUS_FEE_STATUS);
        }catch (Exception e){
            e.printStackTrace();
        }

        switchBusFeeStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                feeSettingsRef.child("BUS_FEE_STATUS").setValue(isChecked);
            }
        });
    }

    /**
     * Builds a dialog with old and new password fields stacked in a vertical layout. On Save, the
     * old password must match the cached AnalyticsApplication.TRANSACTION_PASSWORD before the new
     * one is written to TRANSACTION_PASSWORD.
     */
    public void showChangePasswordDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setIcon(R.drawable.ic_key_black_24dp);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);

        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(0, 0, 0, 30);

        final EditText editOldPassword = new EditText(this);
        editOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editOldPassword.setMaxLines(1);
        editOldPassword.setPadding(20, 20, 20, 20);
        editOldPassword.setLayoutParams(editParams);
        editOldPassword.setHint("Enter Old Password");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            editOldPassword.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        final EditText editNewPassword = new EditText(this);
        editNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editNewPassword.setMaxLines(1);
        editNewPassword.setPadding(20, 20, 20, 20);
        editNewPassword.setHint("Enter New Password");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            editNewPassword.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        linearLayout.addView(editOldPassword);
        linearLayout.addView(editNewPassword);

        alert.setMessage("Enter OLD and NEW password then click on Save");
        alert.setTitle("Change Fee Password");
        alert.setCancelable(false);
        alert.setView(editOldPassword);
        alert.setView(editNewPassword);
        alert.setView(linearLayout);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Both inputs are trimmed, so surrounding spaces are neither compared nor saved.
                String oldPassword = editOldPassword.getText().toString().trim();
                String newPassword = editNewPassword.getText().toString().trim();

                // The empty checks come before the comparison. Because an AlertDialog button
                // closes the dialog, any rejected input means the user has to reopen it from the
                // card.
                if (oldPassword.isEmpty()){
                    Toast.makeText(FeeSettingsActivity.this, "Old Password was Empty.. Try Again", Toast.LENGTH_LONG).show();
                }else if (newPassword.isEmpty()){
                    Toast.makeText(FeeSettingsActivity.this, "New Password was Empty.. Try Again", Toast.LENGTH_LONG).show();
                }else {
                    // The comparison uses the value held in memory, not a fresh read from the
                    // database.
                    if (oldPassword.equals(AnalyticsApplication.TRANSACTION_PASSWORD)){
                        // Success is reported only from the write's completion listener, so a
                        // failed write shows the failure message.
                        feeSettingsRef.child("TRANSACTION_PASSWORD").setValue(newPassword).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()){
                                    Toast.makeText(FeeSettingsActivity.this, "Password Changed Successfully", Toast.LENGTH_LONG).show();
                                }else {
                                    Toast.makeText(FeeSettingsActivity.this, "Failed to change Password.. Try again later", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }else {
                        Toast.makeText(FeeSettingsActivity.this, "Wrong OLD Password.. Try Again", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Sets up the info-message switch like the other switches and makes the info card open the
     * text editor for FEE_INFO_MESSAGE_TEXT.
     */
    private void setInfoMessage() {
        try {
            switchFeeInfoMessage.setChecked(AnalyticsApplication.FEE_INFO_MESSAGE_STATUS);
        }catch (Exception e){
            e.printStackTrace();
        }

        switchFeeInfoMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                feeSettingsRef.child("FEE_INFO_MESSAGE_STATUS").setValue(isChecked);
            }
        });

        CardView cardInfoMessage = findViewById(R.id.cardInfoMessage);
        cardInfoMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The editor is prefilled with the cached message text held when the card is
                // tapped.
                showEditDialog(AnalyticsApplication.FEE_INFO_MESSAGE_TEXT, "FEE_INFO_MESSAGE_TEXT", feeSettingsRef);
            }
        });
    }

    /**
     * A general single-field text editor: it shows string_value, and on Save writes the trimmed
     * text to the child string_field of databaseReference.
     */
    public void showEditDialog(final String string_value, final String string_field, final DatabaseReference databaseReference) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(30, 20, 30, 20);

        final EditText editInfo = new EditText(this);
        editInfo.setMaxLines(20);
        editInfo.setText(string_value);
        editInfo.setPadding(20, 20, 20, 20);
        editInfo.setHint("Enter Text");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            editInfo.setBackground(getDrawable(R.drawable.edit_bg_black));
        }

        linearLayout.addView(editInfo);

        // The raw key name, such as FEE_INFO_MESSAGE_TEXT, is used as-is in both the title and the
        // message.
        alert.setMessage("Edit "+string_field+" and click on Save");
        alert.setTitle("Edit "+string_field);
        alert.setCancelable(false);
        alert.setView(editInfo);
        alert.setView(linearLayout);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newValue = editInfo.getText().toString().trim();
                // An empty edit is still written, saving an empty string to the field.
                databaseReference.child(string_field).setValue(newValue);
                // The toast appears as soon as the write is issued, without waiting for it to
                // complete, so it shows even if the save later fails.
                Toast.makeText(FeeSettingsActivity.this, "Info updated", Toast.LENGTH_SHORT).show();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        alert.show();
    }
}
