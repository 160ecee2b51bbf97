/*
 * Shows one fee transaction read from Firebase Realtime Database and can turn it into a PDF
 * receipt with iText. onCreate takes the "transactionId" intent extra, binds the views and calls
 * setData, which reads the record once under Fee_Transactions/<session>/<id>, keeps it in the
 * feeTransaction field and fills the screen. The payment mode decides the extra rows: "Online"
 * adds the payment id, and any other value adds the method and its details. printReceipt, a click
 * handler, shows a progress dialog and, after a short delay, calls printFeeReceipt, which builds
 * the PDF through small layout helpers and a page event that draws the footer, then opens the
 * file. Printing depends on that shared field, so it works only after the database read has filled
 * it in.
 */
package com.selmelor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.itextpdf.text.pdf.draw.VerticalPositionMark;
import com.selmelor.Model.FeeTransaction;
import com.selmelor.Pdf.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Screen for one fee transaction, with the option to export it as a PDF receipt.
 */
public class TransactionDetailsActivity extends AppCompatActivity {

    /**
     * Taken from the launching intent; when the extra is absent it stays null and no database
     * lookup is made.
     */
    String transactionId;
    TextView txtTransactionId, txtPaymentMode, txtPaymentMethod, txtPaymentMethodDetails, txtDate, txtTime, txtAmount, txtName, txtStudentId,
            txtClassAndRollNo, txtPaymentDesc, txtPaymentId;
    LinearLayout layoutPaymentId, layoutPaymentMethod, layoutPaymentMethodDetails;
    /**
     * Filled only by the database callback in setData; it stays null until that read succeeds,
     * which is what printReceipt checks before it builds a PDF.
     */
    FeeTransaction feeTransaction;
    /**
     * Points at the Fee_Transactions node, whose children are keyed first by session and then by
     * transaction id.
     */
    private DatabaseReference feeTransactionsRef;
    /**
     * One dialog shared by printReceipt, which shows it, and printFeeReceipt, which dismisses it
     * once the PDF is written.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_details);

        progressDialog = new ProgressDialog(TransactionDetailsActivity.this);

        // The extra is read twice, once to test it and once to store it; with no extra the field
        // keeps its default of null.
        if (getIntent().getStringExtra("transactionId") != null) {
            transactionId = getIntent().getStringExtra("transactionId");
        }

        // Fixed database path; setData adds the session and transaction id below it.
        feeTransactionsRef = FirebaseDatabase.getInstance()
                .getReference("KPS_School_APP")
                .child("Fee_Management")
                .child("Fee_Transactions");

        txtAmount = findViewById(R.id.txtAmount);
        txtTransactionId = findViewById(R.id.txtTransactionId);
        txtPaymentId = findViewById(R.id.txtPaymentId);

        txtDate = findViewById(R.id.txtDate);
        txtTime = findViewById(R.id.txtTime);

        txtPaymentMode = findViewById(R.id.txtPaymentMode);
        txtPaymentMethod = findViewById(R.id.txtPaymentMethod);
        txtPaymentMethodDetails = findViewById(R.id.txtPaymentMethodDetails);

        txtStudentId = findViewById(R.id.txtStudentId);
        txtName = findViewById(R.id.txtName);
        txtClassAndRollNo = findViewById(R.id.txtClassAndRollNo);
        txtPaymentDesc = findViewById(R.id.txtPaymentDesc);

        // setData only ever makes these rows visible and never hides them, so their starting
        // visibility comes from the layout.
        layoutPaymentId = findViewById(R.id.layoutPaymentId);
        layoutPaymentMethod = findViewById(R.id.layoutPaymentMethod);
        layoutPaymentMethodDetails = findViewById(R.id.layoutPaymentMethodDetails);

        // Without an id the views keep their layout defaults and feeTransaction stays null, so
        // printing then only shows the error toast.
        if (transactionId != null)
            setData(transactionId);


    }

    /**
     * Reads the record once with a single-value listener, so later changes in the database do not
     * refresh the screen; the view updates run in the callback once the data arrives.
     */
    private void setData(String transactionId) {

        // The value returned by FeeDetailsActivity.getCurrentSession() chooses the session
        // subtree, so a transaction stored under another session is not found and the screen stays
        // unfilled.
        feeTransactionsRef
                .child(FeeDetailsActivity.getCurrentSession())
                .child(transactionId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if (snapshot.exists()) {
                            // Maps the snapshot onto FeeTransaction and keeps it in the field, so
                            // the receipt later prints exactly the record shown here.
                            feeTransaction = snapshot.getValue(FeeTransaction.class);

                            if (feeTransaction != null) {

                                txtAmount.setText(feeTransaction.getTotalPaidAmount());
                                txtTransactionId.setText(feeTransaction.getTransactionId());

                                // The comparison is exact and case-sensitive, so only the string
                                // "Online" reveals the payment id row; "online" would fall into
                                // the other branch below.
                                if (feeTransaction.getPaymentMode().equals("Online")) {
                                    txtPaymentId.setText(feeTransaction.getPaymentId());
                                    layoutPaymentId.setVisibility(View.VISIBLE);
                                }
                                // The transaction id is parsed as a long and read as epoch
                                // milliseconds, so ids must be numeric; the screen takes its date
                                // and time from this id, while the PDF uses getPaidTime.
                                txtDate.setText(parseDate(Long.parseLong(feeTransaction.getTransactionId())));
                                txtTime.setText(parseTime(Long.parseLong(feeTransaction.getTransactionId())));

                                txtPaymentMode.setText(feeTransaction.getPaymentMode());

                                // This is the opposite of the test above, so each record shows
                                // either the payment id row or the method and details rows, never
                                // both.
                                if (!feeTransaction.getPaymentMode().equals("Online")) {
                                    txtPaymentMethod.setText(feeTransaction.getPaymentMethod());
                                    layoutPaymentMethod.setVisibility(View.VISIBLE);
                                    txtPaymentMethodDetails.setText(feeTransaction.getPaymentMethodDetails());
                                    layoutPaymentMethodDetails.setVisibility(View.VISIBLE);
                                }

                                txtStudentId.setText(feeTransaction.getStudentId());
                                txtName.setText(feeTransaction.getStudentName());
                                // The class line on screen is filled from the school roll number;
                                // the PDF's CLASS row uses the same value.
                                txtClassAndRollNo.setText(feeTransaction.getSchoolRollNo());
                                txtPaymentDesc.setText(feeTransaction.getPaymentDesc());
                            }
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
    }

    /**
     * Formats epoch milliseconds as a two-digit day, the short English month name and the year in
     * the device's default time zone; the three-letter year pattern still prints the full year,
     * because only exactly two letters shorten it.
     */
    public String parseDate(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyy", Locale.ENGLISH);
        Date resultdate = new Date(time);
        return sdf.format(resultdate);

    }

    /**
     * Formats epoch milliseconds on a 12-hour clock with seconds and an English AM/PM marker, so
     * 13:05:09 comes out as 01:05:09 PM.
     */
    public String parseTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a", Locale.ENGLISH);
        Date resultdate = new Date(time);
        return sdf.format(resultdate);
    }

    /**
     * Click handler that closes this screen.
     */
    public void close(View v) {
        finish();
    }

    /**
     * Click handler for printing; the PDF is built on the main thread, so showing the dialog first
     * and waiting 200 ms gives it time to appear before the work blocks the thread.
     */
    public void printReceipt(View v) {
        progressDialog.setMessage("Generating Receipt please wait...");
        progressDialog.show();

        // A Handler made with no arguments posts to the current thread's looper, which here is the
        // main thread that runs onCreate and the click handlers.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        if (feeTransaction != null) {
                            // The file name joins the app path, "Receipt_", the roll number, "_",
                            // the transaction id and ".pdf"; for example, roll "7A" with id "1700"
                            // gives Receipt_7A_1700.pdf, so printing the same transaction again
                            // reuses that path.
                            printFeeReceipt(FileUtils.getAppPath(getApplicationContext()) + "Receipt_" + feeTransaction.getSchoolRollNo() + "_" + feeTransaction.getTransactionId() +  ".pdf", feeTransaction);
                        } else {
                            Toast.makeText(TransactionDetailsActivity.this, "Unable to print at this time.. try again later", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 200);

    }

    /**
     * Writes an A6 receipt to pdfPath in this order: heading and logo, print date, a two-column
     * table of label and value rows, then blank space and a signature line. The page event adds
     * the footer as pages end, and the finished file is then opened.
     */
    @SuppressLint("NewApi")
    public void printFeeReceipt(String pdfPath, FeeTransaction feeTransaction) {

        // Timestamp for the "Print Date" cell; HH gives a 24-hour hour even though the AM/PM
        // marker is also printed.
        String currentDateandTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm a", Locale.ENGLISH).format(Calendar.getInstance().getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, yyy", Locale.ENGLISH);
        String currentDate = sdf.format(Calendar.getInstance().getTime());

        // Deleting an existing file first makes a reprint of the same transaction replace the
        // earlier receipt at that path.
        File file = new File(pdfPath);
        if (file.exists()) {
            file.delete();
        }

        Document doc = new Document();

        try {
            // Opening the output stream fails with FileNotFoundException if the directory does not
            // exist; that case goes to its own handler below.
            PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdfPath));
            doc.open();
            // onEndPage runs as each page finishes, including the last page when doc.close() is
            // called, so every page gets the footer.
            HeaderFooterPageEvent event = new HeaderFooterPageEvent();
            writer.setPageEvent(event);
            doc.setPageSize(PageSize.A6);
            doc.setMargins(0, 0, 10, 10);
            doc.addCreationDate();
            doc.addAuthor("GFA_Academy_APP");
            doc.addCreator("GFA_Academy_APP");

            BaseColor mColorAccent = new BaseColor(0, 153, 204, 255);
            // Each font is loaded from the APK assets path, and the final true embeds it in the
            // PDF.
            BaseFont urName = BaseFont.createFont("assets/Fonts/roboto_medium.ttf", "UTF-8", true);
            BaseFont brandon = BaseFont.createFont("assets/Fonts/brandon_medium.otf", "UTF-8", true);
            BaseFont noto = BaseFont.createFont("assets/Fonts/Helvetica.ttf", "UTF-8", true);

            BaseFont brandon_bold = BaseFont.createFont("assets/Fonts/brandon_bold.otf", "UTF-8", true);

            Font mTitleFont = new Font(brandon, 42.0f, Font.BOLD, BaseColor.BLACK);
            Font mSubTitleFont = new Font(brandon, 34.0f, Font.BOLD, BaseColor.BLACK);
            Font mTextFont = new Font(brandon, 30.0f, Font.BOLD, BaseColor.BLACK);
            Font mHeadingFont = new Font(brandon, 28.0f, Font.NORMAL, BaseColor.BLACK);
            Font mNormalText = new Font(urName, 28.0f, Font.NORMAL, BaseColor.BLACK);

            addNewItem(doc, "FEE RECEIPT", Element.ALIGN_LEFT, mSubTitleFont);

            // The asset is decoded and re-encoded as PNG bytes because iText's Image is built here
            // from a byte array, not from an Android Bitmap.
            Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open("school_logo.png"));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image image = Image.getInstance(stream.toByteArray());
            // Absolute coordinates are in points from the page's lower-left corner; scaleToFit
            // keeps the aspect ratio inside a 100 by 100 box.
            image.setAbsolutePosition(450f, 720f);
            image.scaleToFit(100f, 100f);

            addLineSpace(doc);

            addNewItem(doc, "Greenfield Academy", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 28.0f, Font.BOLD, BaseColor.BLACK));
            addNewItem(doc, "(Sample Town, Sample State)", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 18.0f, Font.BOLD, BaseColor.BLACK));

            // Because the image has an absolute position, where it is added in the flow does not
            // move it on the page.
            doc.add(image);
            addLineSeprator(doc);

            // A two-column, full-width table whose single cell spans both columns, so the print
            // date can sit flush right.
            PdfPTable leftRight = new PdfPTable(2);
            leftRight.setWidthPercentage(100);
            // One cell spanning both columns, in 18 pt normal text, with the print date at the
            // right edge.
            leftRight.addCell(createBorderlessCell("Print Date: " + currentDateandTime, 2, Font.NORMAL, 18.0f, Element.ALIGN_RIGHT));
            doc.add(leftRight);

            addLineSpace(doc);

            addNewItem(doc, "FEE PAYMENT DETAILS", Element.ALIGN_LEFT, new Font(noto, 20.0f, Font.BOLD, BaseColor.GRAY));

            addLineSpace(doc);

            // Relative widths 40 and 60 give the label column 40% and the value column 60% of the
            // full width.
            PdfPTable feeTable = new PdfPTable(new float[]{40, 60});
            feeTable.setWidthPercentage(100);
            feeTable.setTotalWidth(100f);

            // Cells fill the two-column table left to right, so each label and value pair added
            // together forms one row; the pairs inside the mode checks keep the row count even.
            feeTable.addCell(createBorderlessCell("FEE AMOUNT", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            // The amount string is printed as stored, after a currency prefix.
            feeTable.addCell(createBorderlessCell("Rs. " + "\u20B9" + feeTransaction.getTotalPaidAmount(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("TRANSACTION ID", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getTransactionId(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            // The same exact "Online" test as on screen: online payments add a PAYMENT ID row, and
            // every other mode adds PAYMENT METHOD further down.
            if (feeTransaction.getPaymentMode().equals("Online")) {
                feeTable.addCell(createBorderlessCell("PAYMENT ID", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
                feeTable.addCell(createBorderlessCell(feeTransaction.getPaymentId(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));
            }

            feeTable.addCell(createBorderlessCell("DATE", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            // Date and time here come from getPaidTime parsed as epoch milliseconds, so a
            // non-numeric value throws NumberFormatException.
            feeTable.addCell(createBorderlessCell(parseDate(Long.parseLong(feeTransaction.getPaidTime())), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("TIME", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(parseTime(Long.parseLong(feeTransaction.getPaidTime())), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("PAYMENT MODE", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getPaymentMode(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));


            if (!feeTransaction.getPaymentMode().equals("Online")) {
                feeTable.addCell(createBorderlessCell("PAYMENT METHOD", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
                feeTable.addCell(createBorderlessCell(feeTransaction.getPaymentMethod(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));
            }

            feeTable.addCell(createBorderlessCell("DESCRIPTION", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getPaymentDesc(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("NAME", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getStudentName(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("CLASS", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getSchoolRollNo(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));

            feeTable.addCell(createBorderlessCell("STUDENT ID", 1, Font.NORMAL, 18.0f, Element.ALIGN_LEFT));
            feeTable.addCell(createBorderlessCell(feeTransaction.getStudentId(), 1, Font.BOLD, 18.0f, Element.ALIGN_LEFT));
            // The table is added to the document only after all of its rows, including the
            // conditional ones, have been added.
            doc.add(feeTable);


            // Six blank paragraphs leave vertical room above the signature line for a stamp.
            addLineSpace(doc);
            addLineSpace(doc);
            addLineSpace(doc);
            addLineSpace(doc);
            addLineSpace(doc);
            addLineSpace(doc);

            addNewItem(doc, "Authorized Stamp / Signature", Element.ALIGN_RIGHT, new Font(Font.FontFamily.HELVETICA, 20.0f, Font.NORMAL, BaseColor.BLACK));



            PdfPTable mainTable = new PdfPTable(new float[]{8, 42, 25, 25});
            mainTable.setWidthPercentage(100);
            mainTable.setTotalWidth(100f);

            mainTable.addCell(createCell("#", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            mainTable.addCell(createCell("Subject", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            mainTable.addCell(createCell("Obt. Marks", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));
            mainTable.addCell(createCell("Max. Marks", 1, FontFactory.getFont(FontFactory.HELVETICA_BOLD), new BaseColor(ColorTemplate.rgb("#dadada"))));

            addLineSpace(doc);
            addLineSpace(doc);
            addLineSpace(doc);


            // Closing the document ends the last page, which runs the footer event, and finishes
            // the file, which must happen before it is handed to the viewer.
            doc.close();

            // The dialog is dismissed only on this success path, after the file is complete.
            progressDialog.dismiss();

            Toast.makeText(getApplicationContext(), "Receipt PDF Generated Successfully", Toast.LENGTH_SHORT).show();


            // FileUtils.openFile gets the finished file at the same path it was written to.
            FileUtils.openFile(getApplicationContext(), new File(pdfPath));

        } catch (DocumentException e) {
            // Thrown by iText while adding elements or setting up the writer; the stack trace is
            // printed and the user sees a toast.
            e.printStackTrace();
            Toast.makeText(this, "Document Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
        } catch (FileNotFoundException e) {
            // This handler must come before the IOException one, because FileNotFoundException is
            // a subclass and Java rejects a catch that a broader one above it makes unreachable.
            Toast.makeText(this, "File Not Found Exception Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } catch (IOException e) {
            // Covers the remaining I/O failures, such as loading the asset fonts or the logo
            // images.
            e.printStackTrace();
            Toast.makeText(this, "Unable to print.. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    // Draws the brand logo and the footer text at the end of every page.
    public class HeaderFooterPageEvent extends PdfPageEventHelper {
        @Override
        public void onStartPage(PdfWriter writer, Document document) {

        }

        /**
         * Runs once per finished page and draws straight onto the page's direct content, so
         * nothing here changes the document's text flow.
         */
        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            InputStream inputStream = null;
            try {
                // The footer logo is read and re-encoded again on every page, using the activity's
                // assets through the inner class's link to its outer instance.
                inputStream = getAssets().open("brand_logo.png");
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image image = Image.getInstance(stream.toByteArray());
                image.setAlignment(Image.ALIGN_RIGHT);

                // Placed 30 points from the left and bottom edges of the page.
                image.setAbsolutePosition(30f, 30f);

                // Scales the logo to 60.5% of its natural size on both axes.
                image.scalePercent(60.5f, 60.5f);
                writer.getDirectContent().addImage(image, true);

            } catch (IOException | DocumentException ex) {

            }

            String currentDateandTime = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss a", Locale.ENGLISH).format(Calendar.getInstance().getTime());

            // showTextAligned centres the phrase on x = 180 at baseline y = 20, with no rotation.
            ColumnText.showTextAligned(writer.getDirectContent(),
                    Element.ALIGN_CENTER, new Phrase("Powered by Acme Labs (www.acme.example) \n Auto Generated by School App"), 180, 20, 0);
            // The second line is drawn at baseline y = 5, 15 points below the first.
            ColumnText.showTextAligned(writer.getDirectContent(),
                    Element.ALIGN_CENTER, new Phrase("Auto Generated by School App"), 180, 5, 0);
        }
    }

    private PdfPCell createCell(String content, int colspan, Font font, BaseColor baseColor) {
        PdfPCell cell = new PdfPCell(new Paragraph(content, font));
        cell.setBackgroundColor(baseColor);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        cell.setColspan(colspan);
        return cell;
    }

    /**
     * fontStyle is Font.NORMAL or Font.BOLD, fontSize is in points, and alignment is the cell's
     * horizontal alignment.
     */
    private PdfPCell createBorderlessCell(String content, int colspan, int fontStyle, float fontSize, int alignment) {
        // Every borderless cell uses black Helvetica; only the style, size, alignment and column
        // span change between calls.
        PdfPCell cell = new PdfPCell(new Paragraph(content, new Font(Font.FontFamily.HELVETICA, fontSize, fontStyle, BaseColor.BLACK)));
        // Bottom padding of 10 points is what separates the table rows, since the cells have no
        // borders.
        cell.setPaddingBottom(10);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setHorizontalAlignment(alignment);
        cell.setVerticalAlignment(Element.ALIGN_CENTER);
        // A colspan of 2 in a two-column table fills a whole row with one cell.
        cell.setColspan(colspan);
        return cell;
    }

    private void addResultSubject(PdfPTable table, int count, String name, int subjectMark, int maxMadks, Font font, Font font2) throws DocumentException {
        PdfPCell index = new PdfPCell(new Paragraph(String.valueOf((count + 1))));
        index.setHorizontalAlignment(Element.ALIGN_CENTER);
        index.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell subject = new PdfPCell(new Paragraph(name));
        subject.setHorizontalAlignment(Element.ALIGN_CENTER);
        subject.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell score;

        if (subjectMark < -1) {
            score = new PdfPCell(new Paragraph(("N/A")));
        } else if (subjectMark == -1) {
            score = new PdfPCell(new Paragraph(("Absent")));
        } else {
            score = new PdfPCell(new Paragraph(String.valueOf(subjectMark)));
        }

        score.setHorizontalAlignment(Element.ALIGN_CENTER);
        score.setVerticalAlignment(Element.ALIGN_CENTER);

        PdfPCell maxMarks = new PdfPCell(new Paragraph(String.valueOf(maxMadks)));
        maxMarks.setHorizontalAlignment(Element.ALIGN_CENTER);
        maxMarks.setVerticalAlignment(Element.ALIGN_CENTER);

        table.addCell(index);
        table.addCell(subject);
        table.addCell(score);
        table.addCell(maxMarks);
    }

    private void addNewItemWithLeftAndRight(Document doc, String textLeft, String textRight, Font textLeftFont, Font textRightFont)
            throws DocumentException {
        Chunk chunkTextLeft = new Chunk(textLeft, textLeftFont);
        Chunk chunkTextRight = new Chunk(textRight, textRightFont);
        Paragraph p = new Paragraph(chunkTextLeft);
        p.add(new Chunk(new VerticalPositionMark()));
        p.add(chunkTextRight);
        doc.add(p);
    }

    /**
     * Draws a full-width rule with a blank line above and below; the alpha of 68 out of 255 makes
     * it a faint, about 27% opaque black.
     */
    private void addLineSeprator(Document doc) throws DocumentException {
        LineSeparator lineSeparator = new LineSeparator();
        lineSeparator.setLineColor(new BaseColor(0, 0, 0, 68));
        addLineSpace(doc);
        doc.add(new Chunk(lineSeparator));
        addLineSpace(doc);
    }

    /**
     * Adds a paragraph holding a single space, which takes up one line of height and is used as a
     * vertical spacer.
     */
    private void addLineSpace(Document doc) throws DocumentException {
        doc.add(new Paragraph(" "));
    }

    /**
     * Wraps the text in one chunk with the given font; the alignment is set on the paragraph, so
     * it applies to the whole line.
     */
    private void addNewItem(Document doc, String text, int align, Font font) throws DocumentException {
        Chunk chunk = new Chunk(text, font);
        Paragraph paragraph = new Paragraph(chunk);
        paragraph.setAlignment(align);
        doc.add(paragraph);
    }
}
