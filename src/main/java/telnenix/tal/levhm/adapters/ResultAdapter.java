/*
 * Builds one ListView row per session: each getView call fills in the date, the time, a shortened
 * patient id and a rounded result, and connects the row's PDF icon to the listener. The result is
 * colored against a boundary value read through Utils from the context. It is rendered with
 * Html.fromHtml so that short sessions can carry red markup. The adapter keeps a reference to the
 * list passed to its constructor, not a copy.
 */
package telnenix.tal.levhm.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import telnenix.tal.levhm.R;
import telnenix.tal.levhm.utils.SessionOnlineEntity;
import telnenix.tal.levhm.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class ResultAdapter extends BaseAdapter {

    private ArrayList<SessionOnlineEntity> mSessions;
    private Listener mListener;

    public ResultAdapter(ArrayList<SessionOnlineEntity> sessions, Listener listener){
        mSessions = sessions;
        mListener = listener;
    }

    /**
     * Rounds by formatting and then parsing the text back. Locale.US fixes '.' as the separator so
     * Double.valueOf can parse it. For example, 1.23456 formats as "1.235" and returns 1.235,
     * while 2.0 formats as "2" and returns 2.0.
     */
    public static double roundThreeDecimals(double d) {
        DecimalFormat threeDForm = new DecimalFormat("#.###",
                DecimalFormatSymbols.getInstance( Locale.US ));

        return Double.valueOf(threeDForm.format(d));
    }
    @Override
    public int getCount() {
        return mSessions.size();
    }

    @Override
    public SessionOnlineEntity getItem(int position) {
        return mSessions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from listview_row; attachToRoot is false because the
        // ListView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_row, parent, false);

        TextView dateTextView = view.findViewById(R.id.dateTextView);
        TextView timeTextView = view.findViewById(R.id.timeTextView);
        TextView resultTextView = view.findViewById(R.id.resultTextView);
        TextView patientTextView = view.findViewById(R.id.patientTextView);
        ImageView pdf = view.findViewById(R.id.pdf);

        dateTextView.setText(mSessions.get(position).getDate());
        timeTextView.setText(mSessions.get(position).getTime());
        // A null patient id leaves the patient text as inflated. For example, "ABCDEFGH" shows
        // "ABCDEF" and "ABC" stays "ABC".
        if(mSessions.get(position).getPatientId() != null){
            // Show at most the first 6 characters of the patient id
            patientTextView.setText(mSessions.get(position).getPatientId().substring(0, (mSessions.get(position).getPatientId().length() > 6? 6: mSessions.get(position).getPatientId().length())));
        }


        float minimumValue = Utils.getBoundaryValue(parent.getContext());

        double resultD = mSessions.get(position).getResult();
        // Only a result strictly above the boundary is green. With a boundary of 0.5, a result of
        // 0.5 is yellow.
        if(resultD > minimumValue){
            resultTextView.setTextColor(view.getContext().getResources().getColor(R.color.green));
        }else{
            resultTextView.setTextColor(view.getContext().getResources().getColor(R.color.yellow));
        }

        // Sessions shorter than 45 are marked with a red "( ... *)"
        String result;
        // Example: a duration of 30 and a result of 1.23456 show as (1.235*) with the brackets and
        // star in red. A duration of 45 or more shows just 1.235.
        if(mSessions.get(position).getDuration() < 45){
            result = String.valueOf(roundThreeDecimals(mSessions.get(position).getResult()))+"<font color=\"red\">*)</font>";
            result = "<font color=\"red\">(</font>"+result;
        }else {
            result = String.valueOf(roundThreeDecimals(mSessions.get(position).getResult()));
        }

        // The SPANNABLE buffer keeps the font spans produced by Html.fromHtml as styling rather
        // than raw tags.
        resultTextView.setText(Html.fromHtml(result), TextView.BufferType.SPANNABLE);

        // The final position is looked up in mSessions when the icon is clicked. With a null
        // listener, clicks do nothing.
        pdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.makePDF(mSessions.get(position));
                }
            }
        });

        return view;
    }

    /**
     * Receives the session whose row's PDF icon was clicked.
     */
    public interface Listener{
        void makePDF(SessionOnlineEntity sessionOnlineEntity);
    }
}
