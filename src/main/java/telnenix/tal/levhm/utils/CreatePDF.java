/*
 * Renders a session report into a one-page PDF, saves it under a fixed external storage folder and
 * opens it in a PDF viewer. The report layout is inflated into the caller's print container and
 * filled from the session and its open case, while two graph images load asynchronously through
 * Glide. A worker thread polls the shared static counter until both image requests have finished,
 * then returns to the UI thread to draw the view onto the page, finish and write the document, and
 * launch the viewer. Page size comes from tablet dimension resources or, on phones, from the
 * display size scaled up and grown by the number of drug and other entries.
 */
package telnenix.tal.levhm.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.adapters.ResultAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreatePDF {
    private static final String TAG = "CreatePDF";

    /**
     * Number of graph image requests that have finished, success or failure; reset to 0 on each
     * call and raised by the Glide listeners. It is volatile so the polling worker thread sees
     * those increments.
     */
    private static volatile int count;

    /**
     * Returns as soon as the loads and the worker thread are started; the PDF is written and shown
     * later on the UI thread. The print container is filled and made visible here, and is hidden
     * and emptied once drawing is done.
     */
    public static void makeCreatePDF(final Activity activity, final SessionOnlineEntity session, final RelativeLayout print) {// make pdf file & save to storage
        final PdfDocument document = new PdfDocument();
        View content = LayoutInflater.from(activity).inflate(R.layout.pdf_result, null);
        // Text and layout direction follow the locale, so right-to-left locales draw the report
        // mirrored.
        content.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        content.setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);
        print.addView(content);
        print.setVisibility(View.VISIBLE);
        Log.d(TAG, "makeCreatePDF: " + print.getWidth() + " " + print.getHeight());
        Log.d(TAG, "makeCreatePDF: " + print.getRootView().getWidth() + " " + print.getRootView().getHeight());

        int height;
        int width;
        PdfDocument.Page page;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;
        // On tablets the page is the dimension resources plus 10% in width and 15% in height, e.g.
        // 800 by 1000 gives an 880 by 1150 page.
        if (activity.getResources().getBoolean(R.bool.isTablet)) {
            Log.d(TAG, "makeCreatePDF: this is a tablet");
            int w = (int) activity.getResources().getDimension(R.dimen.width);
            int h = (int) activity.getResources().getDimension(R.dimen.height);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(w + (int) (w * 0.1), h + (int) (h * 0.15), 1).create();
            page = document.startPage(pageInfo);

        } else {
            // grow the page a little for every listed drug / other entry
            if (session.getOpenCase() != null && session.getOpenCase().getDrugs() != null) {
                // Each word of the drug list adds one pixel of height: "a, b c" splits on runs of
                // spaces and commas into 3 parts, so height grows by 3.
                height += session.getOpenCase().getDrugs().split("[ ,]+").length;
            }
            if (session.getOpenCase() != null && session.getOpenCase().getOther() != null) {
                height += session.getOpenCase().getOther().split("[ ,]+").length;
            }
            // The page is the display plus a scaled copy of it. For 1080 wide, dx is 900 and the
            // page width is 1980; for height 1923, hx is about 1502.3, truncated to 1502, giving a
            // height of 3425.
            float k = 0.8333333f;
            float k2 = 0.78125f;
            float dx = k * width;
            float hx = k2 * height;
            Log.d(TAG, "makeCreatePDF: dx: " + dx + " dy: " + hx);
            Log.d(TAG, "makeCreatePDF: width: " + width + " height: " + height);
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder((width) + (int) dx, height + (int) hx, 1).create();
            page = document.startPage(pageInfo);
        }

        TextView startOn;
        TextView patientIdTextView;
        TextView result;
        TextView sessionDuration;
        TextView bpmTextView;
        TextView patientNameTextView;
        TextView details;
        TextView gender;
        TextView weight;
        TextView birth;
        TextView extra_details;
        final ImageView dyDxImageView;
        final ImageView freqImageView;

        startOn = content.findViewById(R.id.StartOn);
        patientIdTextView = content.findViewById(R.id.PatientId);
        result = content.findViewById(R.id.Result);
        sessionDuration = content.findViewById(R.id.sessionDuration);
        bpmTextView = content.findViewById(R.id.bpm);
        patientNameTextView = content.findViewById(R.id.PatientName);
        details = content.findViewById(R.id.details);
        gender = content.findViewById(R.id.gender);
        weight = content.findViewById(R.id.weight);
        birth = content.findViewById(R.id.birth);
        extra_details = content.findViewById(R.id.extra_details);
        dyDxImageView = content.findViewById(R.id.DyDx);
        freqImageView = content.findViewById(R.id.Freq);

        // both graph images must finish loading (or fail) before the page is drawn
        count = 0;
        // Both listeners return false, so Glide still puts the bitmap into the image view, and
        // both callbacks count, so a failed load still ends the wait.
        Glide.with(activity)
                .asBitmap()
                .load("https://reports.example/api/image/graph/" + session.getId())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        count++;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        count++;
                        return false;
                    }
                })
                .into(dyDxImageView);
        Glide.with(activity)
                .asBitmap()
                .load("https://reports.example/api/image/graphD/" + session.getId())
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        count++;
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        count++;
                        return false;
                    }
                })
                .into(freqImageView);
        CheckBox diabetes = content.findViewById(R.id.chb_diabetes);
        CheckBox ischemicHeartDisease = content.findViewById(R.id.chb_ischemic_heart_disease);
        CheckBox cardiacPacemaker = content.findViewById(R.id.chb_cardiac_pacemaker);
        CheckBox activeMyocarditis = content.findViewById(R.id.chb_active_myocarditis);
        CheckBox betaBlocker = content.findViewById(R.id.chb_beta_blocker);
        CheckBox familyHeartDiseasesHistory = content.findViewById(R.id.chb_family_heart_diseases_history);
        CheckBox renalFailure = content.findViewById(R.id.chb_renal_failure);
        CheckBox hypertension = content.findViewById(R.id.chb_hypertension);
        CheckBox smoking = content.findViewById(R.id.chb_smoking);
        CheckBox dyslipidemia = content.findViewById(R.id.chb_dyslipidemia);
        CheckBox drug = content.findViewById(R.id.chb_drag);
        CheckBox other = content.findViewById(R.id.chb_other);
        CheckBox alcohol = content.findViewById(R.id.chb_alcohol);
        CheckBox acuteCoronarySyndromer = content.findViewById(R.id.chb_acute_coronary_syndrome);
        CheckBox heartFailurePrelimDiagnosis = content.findViewById(R.id.chb_heart_failure_prelim_diagnosis);
        CheckBox atrialFibrillationOrFlutter = content.findViewById(R.id.chb_atrial_fibrillation_or_flutter);
        details.setText(Html.fromHtml(activity.getString(R.string.report_details)));
        if (session.getPatientName() != null) {
            patientNameTextView.setText(session.getPatientName());
        }

        // A result above the boundary is shown green, otherwise yellow.
        float resultBoundary = Utils.getBoundaryValue(activity.getBaseContext());

        result.setText(String.valueOf(ResultAdapter.roundThreeDecimals(session.getResult())));

        if (session.getResult() > resultBoundary) {
            result.setTextColor(activity.getBaseContext().getResources().getColor(R.color.green));
        } else {
            result.setTextColor(activity.getBaseContext().getResources().getColor(R.color.yellow));
        }

        // Sessions shorter than 45 override the colouring just set: the result reads "N/A" in
        // yellow and the duration turns red.
        if (session.getDuration() < 45) {
            result.setText("N/A");
            result.setTextColor(activity.getBaseContext().getResources().getColor(R.color.yellow));
            sessionDuration.setTextColor(activity.getBaseContext().getResources().getColor(R.color.red));
        }

        if (session.getStartOnWithoutSecond() != null) {
            startOn.setText(session.getStartOnWithoutSecond().replace("T", " "));
        }

        // A duration of exactly 1 falls into the "less then a minute" branch; zero or negative
        // leaves the field as the layout defines it.
        if (session.getDuration() > 1) {
            sessionDuration.setText(session.getDuration() + " minutes");
        } else if (session.getDuration() > 0) {
            sessionDuration.setText("less then a minute");
        }
        if (session.getBpm() > 0) {
            bpmTextView.setText(String.valueOf(session.getBpm()));
        }
        if (session.getPatientId() != null) {
            patientIdTextView.setText(session.getPatientId());
        }
        if (session.getOpenCase() != null) {
            OpenCase openCase = session.getOpenCase();
            gender.setText(openCase.getGender());
            weight.setText(openCase.getWeight());
            birth.setText(openCase.getDate());

            diabetes.setChecked(openCase.isDiabetes());
            ischemicHeartDisease.setChecked(openCase.isIschemicHeartDisease());
            cardiacPacemaker.setChecked(openCase.isCardiacPacemaker());
            activeMyocarditis.setChecked(openCase.isActiveMyocarditis());
            betaBlocker.setChecked(openCase.isBetaBlocker());
            familyHeartDiseasesHistory.setChecked(openCase.isFamilyHeartDiseasesHistory());
            renalFailure.setChecked(openCase.isRenalFailure());
            hypertension.setChecked(openCase.isHypertension());
            smoking.setChecked(openCase.isSmoking());
            dyslipidemia.setChecked(openCase.isDyslipidemia());
            drug.setChecked(openCase.isDrug());
            alcohol.setChecked(openCase.isAlcohol());
            acuteCoronarySyndromer.setChecked(openCase.isAcuteCoronarySyndromer());
            heartFailurePrelimDiagnosis.setChecked(openCase.isHeartFailurePrelimDiagnosis());
            atrialFibrillationOrFlutter.setChecked(openCase.isAtrialFibrillationOrFlutter());
            // The literal string "null" is treated the same as a missing value.
            if (openCase.getOther() != null && !openCase.getOther().equals("null")) {
                other.setChecked(true);
            } else {
                other.setChecked(false);
            }

            String extraDetails = "";

            // The extra details text has one part for each flagged item, in a fixed order: drugs,
            // beta blocker, dyslipidemia values, then other.
            if (openCase.isDrug()) {
                extraDetails += activity.getString(R.string.Drug_list) + " " + openCase.getDrugs() + "\n";
            }
            if (openCase.isBetaBlocker()) {
                extraDetails += activity.getString(R.string.Beta_blocker_was_took) + " " + openCase.getBetaBlocker() + activity.getString(R.string.hours_before_the_test);
            }
            if (openCase.isDyslipidemia()) {
                extraDetails += activity.getString(R.string.Dyslipidemia_values) + " LDL: " + openCase.getLDL();
                extraDetails += " HDL: " + openCase.getHDL();
                extraDetails += " TG: " + openCase.getTG() + "\n";
            }
            if (openCase.getOther() != null && !openCase.getOther().equals("null")) {
                extraDetails += "*" + activity.getString(R.string.other) + " " + openCase.getOther() + "\n";
            }

            extra_details.setText(extraDetails);
        }

        // Skips the checkbox state animations so the drawn page shows each box in its final
        // checked state.
        content.jumpDrawablesToCurrentState();
        Toast.makeText(activity, R.string.please_wait, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 150 ms until both image requests have raised the counter to 2; an
                // interrupt is only printed and the loop keeps waiting.
                while (count < 2) {
                    try {
                        Thread.sleep(150);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The page canvas is taken here but only drawn on the UI thread.
                final Canvas canvas = page.getCanvas();
                canvas.save();
                int bottom = 100;
                // Shifts everything drawn by 100 units down, leaving a top margin; the matching
                // restore follows the draw.
                canvas.translate(0, bottom);
                // View drawing, removing the views and the dialog need the UI thread, so the rest
                // of the work is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        content.draw(canvas);
                        canvas.restore();
                        print.setVisibility(View.GONE);
                        print.removeAllViews();
                        // The page must be finished before writeTo, or its content is not part of
                        // the written document.
                        document.finishPage(page);
                        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyy_HHmmss", Locale.US);
                        String currentDateandTime = sdf.format(new Date());
                        // A missing name becomes "null" through String.valueOf; slashes and
                        // backslashes become underscores so the name cannot add directory levels.
                        String patientName = String.valueOf(session.getPatientName()).replaceAll("[/\\\\]", "_");
                        String fileName = currentDateandTime + "_" + patientName + ".pdf";
                        String filePath = "/sdcard/LevHM/LevHMReport";
                        File file = new File(filePath, fileName);
                        // Creates the report folder and any missing parent folders; its result is
                        // not checked.
                        file.getParentFile().mkdirs();
                        try {
                            // createNewFile returns false when a file of that name already exists,
                            // in which case nothing is written.
                            if (file.createNewFile()) {
                                if (file.exists()) {
                                    OutputStream fileOut = new FileOutputStream(file);
                                    document.writeTo(fileOut);
                                    document.close();
                                    fileOut.close();
                                    Log.d("sfsd", "File Created in YoScholarData Folder.");
                                }
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        document.close();

                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The authority is the package name plus ".provider" and must match a
                        // FileProvider declared for the app.
                        Uri uri = FileProvider.getUriForFile(
                                activity,
                                activity.getApplicationContext()
                                        .getPackageName() + ".provider", file);
                        intent.setDataAndType(uri, "application/pdf");
                        // Lets the viewer read the content URI without storage permission of its
                        // own.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                                    .setMessage(activity.getString(R.string.not_found_pdf_viewer) + " the file save in this location: " + file.getAbsolutePath())
                                    .setPositiveButton(R.string.continue_up, null)
                                    .create()
                                    .show();
                        }
                    }

                });
            }
        }).start();
    }

}
