/*
 * Shows a dialog that collects demographic and health-factor details and stores them in static
 * state held by AsyncOpenCase. When the state is EXTRA_INFO the dialog refills its fields from
 * that state; otherwise it clears that state. Ticking dyslipidemia, drugs, other or beta blocker
 * opens a small follow-up dialog, and its text is kept in the m-prefixed fields until save. Save
 * hands every checkbox and text value to AsyncOpenCase.setExtraInfo in one call and then
 * dismisses, while cancel dismisses without writing. The date icon opens MyDatePickerFragment,
 * which writes its result back into the date field.
 */
package telnenix.tal.levhm.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.asynctasks.AsyncOpenCase;

public class ExtraDetails extends DialogFragment {

    private Spinner spinGender;
    private EditText etWeight;
    private EditText etDate;

    private CheckBox chbDyslipidemia;
    private CheckBox chbDrugs;
    private CheckBox chbOther;
    private CheckBox chbBetaBlocker;
    private CheckBox chbDiabetes;
    private CheckBox chbAlcohol;
    private CheckBox chbAtrialFibrillationOrFlutter;
    private CheckBox chbIschemicHeartDisease;
    private CheckBox chbAcuteCoronarySyndromer;
    private CheckBox chbCardiacPacemaker;
    private CheckBox chbHeartFailurePrelimDiagnosis;
    private CheckBox chbActiveMyocarditis;
    private CheckBox chbFamilyHeartDiseasesHistory;
    private CheckBox chbRenalFailure;
    private CheckBox chbHypertension;
    private CheckBox chbSmoking;

    private EditText etDrugs;
    private EditText etOther;
    private EditText etLDL;
    private EditText etHDL;
    private EditText etTG;
    private EditText etBetaBlocker;

    private TextView txtSave;
    private TextView txtCancel;

    private ImageView imgDatePicker;

    /**
     * Text from the follow-up dialogs, passed to setExtraInfo on save. Unticking a box by hand
     * sets its values to null, while cancelling the dyslipidemia or beta blocker dialog sets them
     * to empty strings.
     */
    private String mLDL;
    private String mHDL;
    private String mTG;
    private String mDrugs;
    private String mOther;
    /**
     * Starts as an empty string rather than null, unlike the other follow-up values.
     */
    private String mBetaBlocker = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when called before the dialog is created, which is why it is
        // called here and not in onCreateView.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MyDatePickerDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every id looked up below must exist in health_factors; for any missing id findViewById
        // returns null, and the later calls on that view fail.
        View rView = inflater.inflate(R.layout.health_factors, container, false);

        etDate = rView.findViewById(R.id.date);
        etWeight = rView.findViewById(R.id.weight);
        imgDatePicker = rView.findViewById(R.id.img_date_picker);
        chbDyslipidemia = rView.findViewById(R.id.Dyslipidemia);
        chbDrugs = rView.findViewById(R.id.Drugs);
        chbOther = rView.findViewById(R.id.Other);
        chbBetaBlocker = rView.findViewById(R.id.BetaBlocker);
        txtSave = rView.findViewById(R.id.save);
        txtCancel = rView.findViewById(R.id.cancel);
        spinGender = rView.findViewById(R.id.spinner_gender);

        chbDiabetes = rView.findViewById(R.id.chb_diabetes);
        chbAlcohol = rView.findViewById(R.id.chb_alcohol);
        chbAtrialFibrillationOrFlutter = rView.findViewById(R.id.chb_atrial_fibrillation_or_flutter);
        chbIschemicHeartDisease = rView.findViewById(R.id.chb_ischemic_heart_disease);
        chbAcuteCoronarySyndromer = rView.findViewById(R.id.chb_acute_coronary_syndrome);
        chbCardiacPacemaker = rView.findViewById(R.id.chb_cardiac_pacemaker);
        chbHeartFailurePrelimDiagnosis = rView.findViewById(R.id.chb_heart_failure_prelim_diagnosis);
        chbActiveMyocarditis = rView.findViewById(R.id.chb_active_myocarditis);
        chbFamilyHeartDiseasesHistory = rView.findViewById(R.id.chb_family_heart_diseases_history);
        chbRenalFailure = rView.findViewById(R.id.chb_renal_failure);
        chbHypertension = rView.findViewById(R.id.chb_hypertension);
        chbSmoking = rView.findViewById(R.id.chb_smoking);

        // Refilling calls setChecked, which does not fire the click listeners set below, so no
        // follow-up dialog opens. In any other state the stored details are cleared, and the views
        // keep their layout defaults.
        if (AsyncOpenCase.state == AsyncOpenCase.State.EXTRA_INFO) {
            setLastExtraInfo();
        } else {
            deleteOldInfo();
        }

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selecting all the text lets the next typed input replace the whole date.
                etDate.selectAll();
            }
        });

        imgDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ten characters in three parts split on '/' are read as day/month/year; for
                // example, "05/03/1980" gives day 05, month 03 and year 1980. Four numeric
                // characters are read as a year alone on 1 January. Anything else opens the picker
                // at 1 January 1925.
                String[] dateParts = etDate.getText().toString().split("/");
                if (etDate.getText().length() == 10 && dateParts.length == 3) {
                    openDatePicker(dateParts[0], dateParts[1], dateParts[2]);
                } else if (etDate.getText().length() == 4) {
                    try {
                        // The parsed number is thrown away. Parsing only serves to reject
                        // non-numeric four-character text such as "19x0", which then falls back to
                        // 1925.
                        Integer.parseInt(etDate.getText().toString());
                        openDatePicker("1", "1", etDate.getText().toString());
                    } catch (NumberFormatException e) {
                        openDatePicker("1", "1", "1925");
                    }
                } else {
                    openDatePicker("1", "1", "1925");
                }
            }
        });

        chbDyslipidemia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already shows the new state when onClick runs, so a checked box means
                // it was just ticked and its values should be collected.
                if (chbDyslipidemia.isChecked()) {
                    dyslipidemiaDialog();
                } else {
                    mLDL = null;
                    mHDL = null;
                    mTG = null;
                }

            }
        });

        chbDrugs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chbDrugs.isChecked()) {
                    drugsDialog();
                } else {
                    mDrugs = null;
                }
            }
        });

        chbOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chbOther.isChecked()) {
                    otherDialog();
                } else {
                    mOther = null;
                }
            }
        });

        // Unticking sets null, while cancelling the beta blocker dialog sets an empty string;
        // setExtraInfo receives whichever value is current.
        chbBetaBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chbBetaBlocker.isChecked()) {
                    betaBlockerDialog();
                } else {
                    mBetaBlocker = null;
                }
            }
        });

        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveInfo();
            }
        });

        // Closes without calling setExtraInfo, so the stored details stay as the refill or clear
        // in onCreateView left them.
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rView;
    }

    private void deleteOldInfo() {
        AsyncOpenCase.deleteOldInfo();
    }

    /**
     * Copies every stored value into the views and follow-up fields. The other box is ticked when
     * the stored other text is non-null, and the remaining boxes use stored booleans. The gender
     * spinner moves to the first array_gender entry equal to the stored gender; with no match it
     * keeps its default selection.
     */
    private void setLastExtraInfo() {

        etDate.setText(AsyncOpenCase.getDate());
        etWeight.setText(AsyncOpenCase.getWeight());

        chbDyslipidemia.setChecked(AsyncOpenCase.isDyslipidemia());
        chbDrugs.setChecked(AsyncOpenCase.isDrug());
        chbOther.setChecked(AsyncOpenCase.getOther() != null);
        chbBetaBlocker.setChecked(AsyncOpenCase.isBetaBlocker());
        String[] options = getResources().getStringArray(R.array.array_gender);
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals(AsyncOpenCase.getGender())) {
                spinGender.setSelection(i);
                break;
            }
        }

        chbDiabetes.setChecked(AsyncOpenCase.isDiabetes());
        chbAlcohol.setChecked(AsyncOpenCase.isAlcohol());
        chbAtrialFibrillationOrFlutter.setChecked(AsyncOpenCase.isAtrialFibrillationOrFlutter());
        chbIschemicHeartDisease.setChecked(AsyncOpenCase.isIschemicHeartDisease());
        chbAcuteCoronarySyndromer.setChecked(AsyncOpenCase.isAcuteCoronarySyndromer());
        chbCardiacPacemaker.setChecked(AsyncOpenCase.isCardiacPacemaker());
        chbHeartFailurePrelimDiagnosis.setChecked(AsyncOpenCase.isHeartFailurePrelimDiagnosis());
        chbActiveMyocarditis.setChecked(AsyncOpenCase.isActiveMyocarditis());
        chbFamilyHeartDiseasesHistory.setChecked(AsyncOpenCase.isFamilyHeartDiseasesHistory());
        chbRenalFailure.setChecked(AsyncOpenCase.isRenalFailure());
        chbHypertension.setChecked(AsyncOpenCase.isHypertension());
        chbSmoking.setChecked(AsyncOpenCase.isSmoking());

        // Restoring these lets a reopened follow-up dialog show the earlier text, and lets a save
        // made without reopening send that text again.
        mDrugs = AsyncOpenCase.getDrugs();
        mOther = AsyncOpenCase.getOther();
        mBetaBlocker = AsyncOpenCase.getBetaBlocker();
        mHDL = AsyncOpenCase.getHDL();
        mLDL = AsyncOpenCase.getLDL();
        mTG = AsyncOpenCase.getTG();

    }

    private void saveInfo() {

        // The arguments are positional, so their order must match setExtraInfo: gender, weight and
        // date, then fifteen checkbox states, then LDL, HDL, TG, beta blocker, drugs and other.
        AsyncOpenCase.setExtraInfo(spinGender.getSelectedItem().toString(), etWeight.getText().toString(), etDate.getText().toString(),
                chbDyslipidemia.isChecked(), chbDrugs.isChecked(), chbBetaBlocker.isChecked(), chbDiabetes.isChecked(),
                chbAlcohol.isChecked(), chbAtrialFibrillationOrFlutter.isChecked(), chbIschemicHeartDisease.isChecked(),
                chbAcuteCoronarySyndromer.isChecked(), chbCardiacPacemaker.isChecked(), chbHeartFailurePrelimDiagnosis.isChecked(),
                chbActiveMyocarditis.isChecked(), chbFamilyHeartDiseasesHistory.isChecked(), chbRenalFailure.isChecked(),
                chbHypertension.isChecked(), chbSmoking.isChecked(),
                mLDL, mHDL, mTG, mBetaBlocker, mDrugs, mOther);
        dismiss();
    }


    /**
     * Creates a new picker on each call. setStartDate stores parsed numbers that the picker's
     * onCreateDialog reads later, so it must run before show.
     */
    public void openDatePicker(String day, String month, String year) {
        MyDatePickerFragment newFragment = new MyDatePickerFragment();
        newFragment.setDateSet(new DateSetListener() {
            @Override
            public void setDate(String date) {
                // Whatever text the picker sends replaces the date field.
                etDate.setText(date);
            }
        });
        newFragment.setStartDate(day, month, year);
        newFragment.show(getActivity().getSupportFragmentManager(), "date picker");
    }

    /**
     * Inflates a new view on each call and prefills it with mDrugs. The dialog is not cancelable,
     * so only OK or Cancel close it. OK with empty text unticks the box. setChecked does not fire
     * the click listener, so in that case, and on Cancel, mDrugs keeps its earlier value.
     */
    public void drugsDialog() {

        View view = getLayoutInflater().inflate(R.layout.drug_dialog, null);
        etDrugs = view.findViewById(R.id.et_drugs);

        if (mDrugs != null) etDrugs.setText(mDrugs);

        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (etDrugs.getText().length() == 0) {
                            chbDrugs.setChecked(false);
                        } else {
                            mDrugs = etDrugs.getText().toString();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        chbDrugs.setChecked(false);
                    }
                })
                .create()
                .show();

    }

    /**
     * Works like drugsDialog, but uses mOther and the other box.
     */
    public void otherDialog() {

        View view = getLayoutInflater().inflate(R.layout.other_dialog, null);
        etOther = view.findViewById(R.id.et_other);

        if (mOther != null) etOther.setText(mOther);

        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (etOther.getText().length() == 0) {
                            chbOther.setChecked(false);
                        } else {
                            mOther = etOther.getText().toString();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        chbOther.setChecked(false);
                    }
                })
                .create()
                .show();

    }

    /**
     * Works like drugsDialog, except that Cancel also resets mBetaBlocker to an empty string
     * before unticking.
     */
    public void betaBlockerDialog() {
        View view = getLayoutInflater().inflate(R.layout.beta_blocker_dialog, null);
        etBetaBlocker = view.findViewById(R.id.et_beta_blocker);

        if (mBetaBlocker != null) etBetaBlocker.setText(mBetaBlocker);

        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (etBetaBlocker.getText().length() == 0) {
                            chbBetaBlocker.setChecked(false);
                        } else {
                            mBetaBlocker = etBetaBlocker.getText().toString();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mBetaBlocker = "";
                        chbBetaBlocker.setChecked(false);
                    }
                })
                .create()
                .show();
    }

    public void dyslipidemiaDialog() {
        View view = getLayoutInflater().inflate(R.layout.dyslipidemia_dialog, null);
        etLDL = view.findViewById(R.id.LDL);
        etHDL = view.findViewById(R.id.HDL);
        etTG = view.findViewById(R.id.TG);

        // Each of the three fields is prefilled only when its stored value is non-null.
        if (mLDL != null) etLDL.setText(mLDL);
        if (mHDL != null) etHDL.setText(mHDL);
        if (mTG != null) etTG.setText(mTG);

        new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Unticks only when all three fields are empty, and then sets each value
                        // to an empty string. If any one field is filled, all three are stored as
                        // typed, so LDL "130" with blank HDL and TG stores "130", "" and "".
                        if (etLDL.getText().length() == 0 && etHDL.getText().length() == 0 && etTG.getText().length() == 0) {
                            mLDL = "";
                            mHDL = "";
                            mTG = "";
                            chbDyslipidemia.setChecked(false);
                        } else {
                            mLDL = etLDL.getText().toString();
                            mHDL = etHDL.getText().toString();
                            mTG = etTG.getText().toString();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mLDL = "";
                        mHDL = "";
                        mTG = "";
                        chbDyslipidemia.setChecked(false);
                    }
                })
                .create()
                .show();
    }

    /**
     * Callback through which MyDatePickerFragment hands the chosen date back as text.
     */
    public interface DateSetListener {
        void setDate(String date);
    }
}
