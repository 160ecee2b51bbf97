/*
 * Shows an alert dialog with a 150 by 150 QR code that encodes a student id. ZXing's
 * MultiFormatWriter builds the bit matrix, and BarcodeEncoder turns it into a bitmap.
 * onCreateDialog reads the id from the arguments, inflates the layout, finds the image view and
 * draws the code before building the dialog.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * The student id comes in through the constructor and is kept in the arguments Bundle, so the
 * fragment manager can re-create the dialog with it through the no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class QrDialog extends AppCompatDialogFragment {


    private ImageView imageViewQr;
    private String studentId;

    /**
     * The fragment manager uses this constructor when it re-creates the dialog, and the id then
     * comes from the arguments saved earlier.
     */
    public QrDialog() {
    }

    @SuppressLint("ValidFragment")
    public QrDialog(String studentId) {
        Bundle args = new Bundle();
        args.putString("studentId", studentId);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments returns null if the dialog was made with the empty constructor and never
        // given arguments.
        studentId = getArguments().getString("studentId");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.qr_dialog_layout,null);
        builder.setView(view)
                .setTitle("StudentId")

                .setNegativeButton("cancel",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton("ok",new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        imageViewQr = view.findViewById(R.id.imageViewQr);
        // createQr needs imageViewQr to be found first, since it draws straight into it.
        createQr();

        return builder.create();
    }

    private void createQr() {

        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            // If encoding throws WriterException, the catch below leaves the image view empty.
            BitMatrix bitMatrix  =writer.encode(studentId, BarcodeFormat.QR_CODE,150,150);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            if (bitmap!=null)
                imageViewQr.setImageBitmap(bitmap);

        }
        catch (WriterException e)
        {

        }

    }
}
