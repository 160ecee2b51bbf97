/*
 * Runs the parent sign-in screen: a name and mobile form whose Go button checks the number and
 * then opens ParentVerifyPhoneActivity. When unauthorised logins are disallowed, the number is
 * first looked up among the Students_Info records. A signed-in user with a non-empty phone number
 * is sent to DrawerParentActivity instead, and the form is never set up. While the view lives, a
 * School_Profile listener loads the school image into the header, blurs a downscaled copy on a
 * background task, and crossfades it into the login background.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Parent sign-in form. If the signed-in user has a phone number, the form is skipped and
 * DrawerParentActivity opens instead.
 */
public class ParentSignInFragment extends Fragment implements View.OnClickListener {

    private FirebaseAuth mAuth;
    EditText etName, etMobile;
    Button bGo;
    LinearLayout footerLayout;
    ImageView imgBgHeader, imgBgLogin;
    /**
     * Kept so onDestroyView can remove the same listener. Both fields stay null when onViewCreated
     * returns early for a signed-in user.
     */
    private DatabaseReference profileRef;
    private ValueEventListener profileListener;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_parent_sign_in, container, false);
    }

@Override
public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    //Initializing objects
    mAuth = FirebaseAuth.getInstance();

    //if the user is already logged in, leave the sign-in screen
    if (mAuth.getCurrentUser() != null) {
        try {
            // A null phone number throws here and is caught below, so such a user also falls
            // through to the form.
            if (!mAuth.getCurrentUser().getPhoneNumber().isEmpty()) {
                startActivity(new Intent(getContext(), DrawerParentActivity.class));
                if (getActivity() != null) {
                    getActivity().finish();
                }
                // Only a non-empty phone number returns here; an empty one goes on to the form.
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    //if the user is not logged in
    //set up the sign-in form
    imgBgLogin = view.findViewById(R.id.imgBgLogin);
    imgBgHeader = view.findViewById(R.id.imgBgHeader);
    footerLayout = view.findViewById(R.id.footerLayout);

    etName = view.findViewById(R.id.etName);
    etMobile = view.findViewById(R.id.etMobile);

    // The footer is hidden only while the mobile field holds focus, and it returns once focus
    // moves elsewhere.
    etMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                footerLayout.setVisibility(View.GONE);
            } else {
                footerLayout.setVisibility(View.VISIBLE);
            }
        }
    });

    bGo = view.findViewById(R.id.bGo);
    bGo.setOnClickListener(this);

    // This listener stays registered while the view lives, so the header image reloads on every
    // School_Profile change. onDestroyView removes it.
    profileRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("School_Profile");
    profileListener = profileRef.addValueEventListener(new ValueEventListener() {
        @Override
        public void onDataChange(@NotNull DataSnapshot dataSnapshot) {
            if (dataSnapshot.exists()) {
                String url = dataSnapshot.child("School_Image").getValue(String.class);
                if (url != null) {
                    // Picasso loads the image asynchronously, so into() returns before the header
                    // actually shows the image.
                    Picasso.with(getContext())
                            .load(url)
                            .into(imgBgHeader);


                    // The blur waits a fixed 2000 ms for that load. If the header still has no
                    // drawable by then, nothing is blurred and the login background keeps its
                    // current image. Each School_Profile change queues another load and another
                    // blur.
                    Handler handler = new android.os.Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            BitmapDrawable bitmapDrawable = (BitmapDrawable) imgBgHeader.getDrawable();
                            if (bitmapDrawable != null) {

                                doBlurArtStuff(bitmapDrawable.getBitmap());
                            }

                        }
                    };
                    handler.postDelayed(r, 2000);
                }
            }
        }

        @Override
        public void onCancelled(@NotNull DatabaseError databaseError) {

        }
    });


}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // profileRef is null when onViewCreated returned early, so this check avoids removing a
        // listener that was never added.
        if (profileRef != null) {
            profileRef.removeEventListener(profileListener);
        }
    }

    public void doBlurArtStuff(Bitmap b) {

        // AsyncTask keeps the compression, decoding and blur off the main thread, and
        // onPostExecute applies the result back on the main thread.
        new ParentSignInFragment.setBlurredAlbumArt().execute(b);

    }

    private class setBlurredAlbumArt extends AsyncTask<Bitmap, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Bitmap... loadedImage) {

            Drawable bitmapDrawable = null;
            try {
                // A sample factor of 12 shrinks the image before it is blurred. Any exception is
                // caught and yields null, and onPostExecute then leaves the background unchanged.
                bitmapDrawable = createBlurredImageFromBitmap(loadedImage[0], getActivity(), 12);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmapDrawable;
        }

        protected void onPostExecute(Drawable result) {
            if (result != null) {
                // When an image is already shown, a TransitionDrawable crossfades from it to the
                // blurred one over 200 ms. When none is shown, the blurred image is set directly
                // with no fade.
                if (imgBgLogin.getDrawable() != null) {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                            imgBgLogin.getDrawable(),
                            result});

                    imgBgLogin.setImageDrawable(td);
                    td.startTransition(200);
                    imgBgLogin.setVisibility(View.VISIBLE);

                } else {
                    imgBgLogin.setImageDrawable(result);
                }
            }
        }

    }

    /**
     * Works on a copy: the bitmap is re-encoded as JPEG at quality 100 and decoded with the given
     * inSampleSize, so the caller's bitmap is never changed. The decoded copy is smaller on each
     * side by roughly that factor, which makes the fixed blur radius cover a larger share of the
     * picture. The copy then goes through ScriptIntrinsicBlur and is wrapped in a BitmapDrawable.
     */
    public static Drawable createBlurredImageFromBitmap(Bitmap bitmap, Context context, int inSampleSize) {
        RenderScript rs = RenderScript.create(context);
        //this will blur the bitmap of album art by a small amount
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        //create a copy if input bitmap, as we don't want to change input bitmap
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bout);
        byte[] din = bout.toByteArray();
        ByteArrayInputStream is = new ByteArrayInputStream(din);
        Bitmap inputBitmap = BitmapFactory.decodeStream(is, null, options);
        Allocation inputAllocation = Allocation.createFromBitmap(rs, inputBitmap);
        // The output allocation reuses the input's type, so its dimensions and four-byte-per-pixel
        // format match what the blur kernel reads.
        Allocation outputAllocation = Allocation.createTyped(rs, inputAllocation.getType());
        ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        // A radius of 8 lies within the 0 to 25 range that the intrinsic blur accepts.
        scriptIntrinsicBlur.setRadius(8f);
        scriptIntrinsicBlur.setInput(inputAllocation);
        scriptIntrinsicBlur.forEach(outputAllocation);
        // Writing the blurred pixels back into inputBitmap reuses the decoded copy instead of
        // allocating another bitmap.
        outputAllocation.copyTo(inputBitmap);
        Resources resources = context.getResources();
        Drawable blurredBitmap = new BitmapDrawable(resources, inputBitmap);
        return blurredBitmap;
    }

    @Override
    public void onClick(View view) {
        //Getting values from edit texts
        final String name = etName.getText().toString().trim();
        final String mobile = etMobile.getText().toString().trim();

        //validation Empty And length
        boolean mayGoHead = true;
        // An empty number also fails the length check below, so its error text ends as "Invalid
        // Phone No.". Any number under 10 characters, such as "98765", blocks the flow. The name
        // is trimmed but never checked, so an empty name can pass.
        if (mobile.isEmpty()) {
            etMobile.setError("Required Field");
            etMobile.requestFocus();
            mayGoHead = false;
        }
        if (mobile.length() < 10) {
            etMobile.setError("Invalid Phone No.");
            etMobile.requestFocus();
            mayGoHead = false;
        }

        // if data is OK, let pass to verify screen
        if (mayGoHead) {
            // A static flag on AnalyticsApplication picks the path. When the flag is set, the
            // database lookup is skipped entirely.
            if (AnalyticsApplication.isAllowUnAuthorizedLogin) {
                //straight to verify screen
                continueVerifyPhone(name, mobile);
            } else {
                // check phone no is authorised one or not.
                checkAuthorisedPhone(name, mobile);
            }
        }

    }

    private void continueVerifyPhone(String name, String mobile) {
        // The verify screen receives the trimmed name and number under the extras "name" and
        // "mobile".
        Intent intent = new Intent(getContext(), ParentVerifyPhoneActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("mobile", mobile);
        startActivity(intent);
    }

    private boolean isValidMobile(String phone) {
        boolean check = false;
        if (!Pattern.matches("[a-zA-Z]+", phone)) {
            if (phone.length() < 6 || phone.length() > 13) {
                check = false;
                etMobile.setError("Please Enter valid MobileNo");
                etMobile.requestFocus();
            } else {
                check = true;
            }
        } else {
            check = false;
        }
        return check;
    }

    private void checkAuthorisedPhone(final String name, final String phone) {

        // Matches Students_Info children whose phone field equals the typed string exactly, so the
        // entry must be written the same way as the stored value. Any match count above zero
        // authorises the number. As a single-value read, the query runs once and then detaches.
        FirebaseDatabase.getInstance().getReference("KPS_School_APP").child("Students_Info")
                .orderByChild("phone").equalTo(phone)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            try {
                                if (dataSnapshot.getChildrenCount() > 0) {
                                    //A. It's AUTHORISED, so can pass to go verify
                                    continueVerifyPhone(name, phone);
                                } else {
                                    // B. It's UN-AUTHORIZED , so can not pass to go verify, SHOW MESSAGE THAT NO THIS PHONE NO . AVAILABLE
                                    showUnAuthorisedDialog(name, phone, getContext());
                                }
                            } catch (Exception e) {
                                // Any exception while branching is printed and dropped, leaving
                                // the screen as it was.
                                e.printStackTrace();
                            }
                        }
                    }

                    // A cancelled read does nothing, so neither the verify screen nor the dialog
                    // appears.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    private void showUnAuthorisedDialog(String name, String phone, Context context) {

        // setCancelable(false) blocks dismissal by back press or outside taps, and both buttons
        // only close the dialog. The message embeds the name, the number and the school contact
        // number, followed by a second passage in escaped Unicode text that embeds the same three
        // values.
        new AlertDialog.Builder(context)
                .setTitle("UnAuthorised Phone Number")
                .setCancelable(false)
                .setMessage("Sorry..! " + name + " your phone number " + phone + " is not associated with any student in school. Please correct phone number or contact on school phone No. " + AnalyticsApplication.ADMIN_CONTACT_NO +

                        "\n\n\u092e\u093e\u095e \u0915\u0930\u0928\u093e..! " + name + " \u0906\u092a\u0915\u093e \u092b\u094b\u0928 \u0928\u0902\u092c\u0930  " + phone + " \u0938\u094d\u0915\u0942\u0932 \u092e\u0947\u0902 \u0915\u093f\u0938\u0940 \u092d\u0940 \u0935\u093f\u0926\u094d\u092f\u093e\u0930\u094d\u0925\u0940 \u0915\u0947 \u0938\u093e\u0925 \u0928\u0939\u0940\u0902 \u091c\u0941\u095c\u093e \u0939\u0948 . \u0915\u0943\u092a\u092f\u093e \u0938\u0939\u0940 \u0928\u0902\u092c\u0930 \u0926\u0930\u094d\u091c \u0915\u0930\u0947\u0902 \u092f\u093e \u0938\u094d\u0915\u0942\u0932 \u095e\u094b\u0928 \u0928\u0902\u092c\u0930 " + AnalyticsApplication.ADMIN_CONTACT_NO + " \u092a\u0930 \u0938\u092e\u094d\u092a\u0930\u094d\u0915 \u0915\u0930\u0947\u0902")

                .setPositiveButton("OK", new DialogInterface.OnClickListener()

                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()

                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create()
                .show();
    }
}
