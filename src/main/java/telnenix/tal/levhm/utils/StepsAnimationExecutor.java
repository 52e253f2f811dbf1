/*
 * Plays a looping frame-by-frame animation in one ImageView by replacing its background drawable
 * every 60 milliseconds, with one list of drawable ids per numbered step. The constructor wraps a
 * single Runnable in a worker Thread and selects a step, which starts that thread. The Runnable
 * applies the next frame through the Activity's UI thread and then reposts itself on a main-looper
 * Handler. A running flag, the current frame list and a frame index are shared by the Runnable,
 * startDesiredStep, startAnimation and stopAnimation. Switching steps swaps the list and resets
 * the index without restarting the loop, and a start after a stop builds a fresh Thread, because a
 * Thread object can be started only once.
 */
package telnenix.tal.levhm.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import telnenix.tal.levhm.R;

import java.util.ArrayList;

/**
 * A class used for executing the steps animation.
 * 
 */
public class StepsAnimationExecutor {

	/**
	 * Milliseconds passed to postDelayed between ticks, so the loop shows about 16.7 frames per
	 * second. A 239-frame list takes 239 × 60 = 14,340 ms per cycle, and the 240-entry step 1 list
	 * takes 14,400 ms.
	 */
	private static final long ANIMATION_FRAME_DELAY = 60;
	private static final String TAG = "StepsAnimationExecutor";

	private final Context mContext;
	/**
	 * Read in one place, the runOnUiThread call inside the Runnable. That call is what lets the
	 * first tick, which runs on the worker thread, still change the view on the UI thread.
	 */
	private final Activity mActivity;
	/**
	 * The view whose background is replaced on each tick. The Runnable tolerates null by clearing
	 * the running flag and returning, so with a null view no tick chain ever forms.
	 */
	private final ImageView mContainer;

	/**
	 * Drawable resource ids of the active step's frames, in play order. startDesiredStep replaces
	 * the whole list, and getNextIndex reads its size on every tick. Steps 4 and 5 set it to a
	 * list with no entries.
	 */
	private ArrayList<Integer> mCurrStep;
	/**
	 * Position of the frame last chosen. startDesiredStep sets it to 0, overwriting the -1 start
	 * value, and getNextIndex pre-increments before reading. After a step change the first frame
	 * shown is therefore index 1. The field keeps growing past the list size, and only the value
	 * returned by getNextIndex is wrapped.
	 */
	private int mCurrAnimationIndex = -1;
	/**
	 * Gate for the tick chain. startAnimation sets it just before starting the thread;
	 * stopAnimation clears it, and so does the Runnable when the view is null. Each tick checks it
	 * before drawing, and startDesiredStep checks it to decide whether to start the loop at all.
	 */
	private boolean mIsAnimationRunning = false;
	/**
	 * Step number most recently passed to startDesiredStep, kept so the recovery branch in
	 * startAnimation can reselect the same step after rebuilding the thread. The constructor
	 * stores 0 here, and the switch maps 0 to step 1's frames.
	 */
	private int mLastStepNum;
	/**
	 * Worker that runs only the first tick, then ends as soon as that tick has queued the next one
	 * on the Handler. stopAnimation does not null this field, so on any later start, Thread.start
	 * on this already-started object throws and control takes the catch branch in startAnimation.
	 */
	private Thread mAnimationThread;
	/**
	 * Bound to the main looper, so every postDelayed tick runs on the main thread no matter which
	 * thread posted it. removeCallbacks in stopAnimation matches the pending tick because it is
	 * the same Runnable instance posted on this same Handler.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * A single instance that serves both as the worker thread's body and as the repeating tick.
	 * Keeping one instance in a field is what lets removeCallbacks find and drop the queued tick.
	 */
	private Runnable mAnimationRunnable = new Runnable() {

		@Override
		public void run() {
			// The view check comes before the flag check. With a null view the flag ends up false
			// after the first tick, so the next startDesiredStep call goes back through
			// startAnimation, reaches this check again and stops again.
			if (mContainer == null) {
				mIsAnimationRunning = false;
				return;
			}
			// Returning here without reposting ends the loop when no queued tick was removed.
			if (!mIsAnimationRunning) {
				return;
			}

			// Activity.runOnUiThread posts the action when called from another thread and runs it
			// at once when already on the UI thread. On the first tick, which runs on the worker,
			// the frame change may therefore land after postDelayed below has queued the next
			// tick. On later ticks it completes before the repost.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// mCurrStep is read at run time, not captured, so a step chosen between ticks
					// shows up on the very next frame. Example with a 239-frame list: if the index
					// is 238, getNextIndex raises it to 239 and 239 % 239 = 0 brings back the
					// list's first frame.
					mContainer.setBackgroundResource(mCurrStep.get(getNextIndex()));
				}
			});
			// From here on every tick runs on the main thread. The thread started in
			// startAnimation runs this runnable only once and then ends; each later tick is this
			// same runnable posted to the main looper. The chain lasts while the flag stays true.
			// stopAnimation removes a tick already queued, so a quick restart runs one chain only.
			mHandler.postDelayed(this, ANIMATION_FRAME_DELAY);
		}
	};

	/**
	 * Animation starts from inside the constructor. initAnimationThread prepares the worker, and
	 * startDesiredStep(0) starts it, because the flag is still false, and loads step 1's frames
	 * through the switch's default branch. Callers receive an executor whose loop is already
	 * running.
	 */
	public StepsAnimationExecutor(Context context, Activity activity, ImageView container) {
		mContext = context;
		mActivity = activity;
		mContainer = container;

		initAnimationThread();
		startDesiredStep(0);
	}

	/**
	 * Wraps the shared Runnable in a new, unstarted Thread and replaces whatever Thread the field
	 * held. The constructor calls it once, and the catch branch in startAnimation calls it again
	 * after a failed start.
	 */
	private void initAnimationThread() {
		mAnimationThread = new Thread(mAnimationRunnable);
	}

	/**
	 * Starts the animation of the desired step.
	 * 
	 * @param stepNum
	 *            - the step's number of the desired animation.
	 */
	public void startDesiredStep(int stepNum) {
		// Stored first so that, if startAnimation falls into its recovery branch, the nested
		// startDesiredStep call reselects this same step number.
		mLastStepNum = stepNum;
		// Starts the loop only when it is not already running; on a running loop this call just
		// swaps the list below, and the queued tick keeps going. The loop starts before the list
		// is chosen. The worker's frame change is posted to the UI thread, so it reads whichever
		// list is assigned by the time that action runs.
		if (!mIsAnimationRunning)
			startAnimation();

		// Maps step numbers 1 to 5 to their frame builders. Every call builds a fresh ArrayList of
		// ids, even when the same step is chosen again.
		switch (stepNum) {
		case 1:
			mCurrStep = getStep1StepHolder();
			break;
		case 2:
			mCurrStep = getStep2StepHolder();
			break;
		case 3:
			mCurrStep = getStep3StepHolder();
			break;
		// The builders for steps 4 and 5 add no ids, so choosing either step leaves the frame list
		// empty.
		case 4:
			mCurrStep = getStep4StepHolder();
			break;
		case 5:
			mCurrStep = getStep5StepHolder();
			break;

		// Any other number falls back to step 1's frames, including the 0 passed by the
		// constructor and any negative value.
		default:
			mCurrStep = getStep1StepHolder();
			break;
		}

		// The reset comes after the list swap, so the new step plays from near its beginning
		// instead of continuing at the old step's position. Because of the pre-increment, the next
		// tick shows index 1, the second entry.
		mCurrAnimationIndex = 0;
	}

	/**
	 * Called once per tick from the frame-change action on the UI thread. Each call both advances
	 * the shared index and returns the position to draw.
	 */
	private int getNextIndex() {
		// Prefix ++ binds tighter than %, so this evaluates as (++mCurrAnimationIndex) % size. The
		// field grows by one per call and is never wrapped; only the returned value is. Example:
		// after a reset to 0, the first call returns 1, and in the 240-entry step 1 list the call
		// that raises the field to 240 returns 0.
		return ++mCurrAnimationIndex % mCurrStep.size();
	}

	/**
	 * Start the current playing animation.
	 */
	public void startAnimation() {
		// Without this guard, a start while running would call start on the live Thread, throw,
		// and go through the recovery branch. That branch resets the step to its beginning.
		if (mIsAnimationRunning) {
			return;
		}

		if (mAnimationThread == null) {
			initAnimationThread();
		}

		// Set before start() because the first tick may begin on the worker at once, and with the
		// flag still false it would return without drawing or reposting.
		mIsAnimationRunning = true;
		try {
			// Thread.start throws IllegalThreadStateException on a Thread that has already been
			// started. Since stopAnimation leaves the used Thread in the field, this throw is the
			// usual route for each start that follows a stop.
			mAnimationThread.start();
		} catch (Exception e) {
			// A thread can only be started once, so recreate it and restart the step.
			stopAnimation();
			// The stopAnimation call just above cleared the flag set before start(). That is
			// needed here, because the nested startDesiredStep below calls startAnimation only
			// while the flag is false.
			mAnimationThread = null;

			initAnimationThread();
			// Re-enters through startDesiredStep. It sees the flag false and calls startAnimation,
			// whose start on the fresh Thread succeeds. It then reloads the last step's list and
			// resets the index to 0, so a recovered start plays that step from its beginning. When
			// this branch runs inside an outer startDesiredStep call, the outer call afterwards
			// runs its own switch with the same number.
			startDesiredStep(mLastStepNum);
		}
	}

	/**
	 * Stop the current playing animation.
	 */
	public void stopAnimation() {
		// Clears the flag and drops the queued tick, which ends the loop. The used Thread is kept,
		// which is why the next start goes through the recreate path in startAnimation.
		mIsAnimationRunning = false;
		// Only the tick queued on mHandler is removed. A frame change already posted through
		// runOnUiThread from the worker goes through the Activity, not this Handler, and is a
		// different Runnable, so it can still apply once after this call.
		mHandler.removeCallbacks(mAnimationRunnable);
	}

	/**
	 * Step 1's frames, also used for any number the switch does not match. It holds red001 through
	 * red239 in order, with red174 added twice, so the list has 240 entries and that frame stays
	 * up for two ticks (120 ms).
	 */
	private ArrayList<Integer> getStep1StepHolder() {
		ArrayList<Integer> stepHolder = new ArrayList<Integer>();
		// Index 0. After a step change the next tick draws index 1, so this frame is first shown
		// only after the list wraps once, 240 ticks or 14.4 seconds later.
		stepHolder.add(R.drawable.red001);
		stepHolder.add(R.drawable.red002);
		stepHolder.add(R.drawable.red003);
		stepHolder.add(R.drawable.red004);
		stepHolder.add(R.drawable.red005);
		stepHolder.add(R.drawable.red006);
		stepHolder.add(R.drawable.red007);
		stepHolder.add(R.drawable.red008);
		stepHolder.add(R.drawable.red009);
		stepHolder.add(R.drawable.red010);
		stepHolder.add(R.drawable.red011);
		stepHolder.add(R.drawable.red012);
		stepHolder.add(R.drawable.red013);
		stepHolder.add(R.drawable.red014);
		stepHolder.add(R.drawable.red015);
		stepHolder.add(R.drawable.red016);
		stepHolder.add(R.drawable.red017);
		stepHolder.add(R.drawable.red018);
		stepHolder.add(R.drawable.red019);
		stepHolder.add(R.drawable.red020);
		stepHolder.add(R.drawable.red021);
		stepHolder.add(R.drawable.red022);
		stepHolder.add(R.drawable.red023);
		stepHolder.add(R.drawable.red024);
		stepHolder.add(R.drawable.red025);
		stepHolder.add(R.drawable.red026);
		stepHolder.add(R.drawable.red027);
		stepHolder.add(R.drawable.red028);
		stepHolder.add(R.drawable.red029);
		stepHolder.add(R.drawable.red030);
		stepHolder.add(R.drawable.red031);
		stepHolder.add(R.drawable.red032);
		stepHolder.add(R.drawable.red033);
		stepHolder.add(R.drawable.red034);
		stepHolder.add(R.drawable.red035);
		stepHolder.add(R.drawable.red036);
		stepHolder.add(R.drawable.red037);
		stepHolder.add(R.drawable.red038);
		stepHolder.add(R.drawable.red039);
		stepHolder.add(R.drawable.red040);
		stepHolder.add(R.drawable.red041);
		stepHolder.add(R.drawable.red042);
		stepHolder.add(R.drawable.red043);
		stepHolder.add(R.drawable.red044);
		stepHolder.add(R.drawable.red045);
		stepHolder.add(R.drawable.red046);
		stepHolder.add(R.drawable.red047);
		stepHolder.add(R.drawable.red048);
		stepHolder.add(R.drawable.red049);
		stepHolder.add(R.drawable.red050);
		stepHolder.add(R.drawable.red051);
		stepHolder.add(R.drawable.red052);
		stepHolder.add(R.drawable.red053);
		stepHolder.add(R.drawable.red054);
		stepHolder.add(R.drawable.red055);
		stepHolder.add(R.drawable.red056);
		stepHolder.add(R.drawable.red057);
		stepHolder.add(R.drawable.red058);
		stepHolder.add(R.drawable.red059);
		stepHolder.add(R.drawable.red060);
		stepHolder.add(R.drawable.red061);
		stepHolder.add(R.drawable.red062);
		stepHolder.add(R.drawable.red063);
		stepHolder.add(R.drawable.red064);
		stepHolder.add(R.drawable.red065);
		stepHolder.add(R.drawable.red066);
		stepHolder.add(R.drawable.red067);
		stepHolder.add(R.drawable.red068);
		stepHolder.add(R.drawable.red069);
		stepHolder.add(R.drawable.red070);
		stepHolder.add(R.drawable.red071);
		stepHolder.add(R.drawable.red072);
		stepHolder.add(R.drawable.red073);
		stepHolder.add(R.drawable.red074);
		stepHolder.add(R.drawable.red075);
		stepHolder.add(R.drawable.red076);
		stepHolder.add(R.drawable.red077);
		stepHolder.add(R.drawable.red078);
		stepHolder.add(R.drawable.red079);
		stepHolder.add(R.drawable.red080);
		stepHolder.add(R.drawable.red081);
		stepHolder.add(R.drawable.red082);
		stepHolder.add(R.drawable.red083);
		stepHolder.add(R.drawable.red084);
		stepHolder.add(R.drawable.red085);
		stepHolder.add(R.drawable.red086);
		stepHolder.add(R.drawable.red087);
		stepHolder.add(R.drawable.red088);
		stepHolder.add(R.drawable.red089);
		stepHolder.add(R.drawable.red090);
		stepHolder.add(R.drawable.red091);
		stepHolder.add(R.drawable.red092);
		stepHolder.add(R.drawable.red093);
		stepHolder.add(R.drawable.red094);
		stepHolder.add(R.drawable.red095);
		stepHolder.add(R.drawable.red096);
		stepHolder.add(R.drawable.red097);
		stepHolder.add(R.drawable.red098);
		stepHolder.add(R.drawable.red099);
		stepHolder.add(R.drawable.red100);
		stepHolder.add(R.drawable.red101);
		stepHolder.add(R.drawable.red102);
		stepHolder.add(R.drawable.red103);
		stepHolder.add(R.drawable.red104);
		stepHolder.add(R.drawable.red105);
		stepHolder.add(R.drawable.red106);
		stepHolder.add(R.drawable.red107);
		stepHolder.add(R.drawable.red108);
		stepHolder.add(R.drawable.red109);
		stepHolder.add(R.drawable.red110);
		stepHolder.add(R.drawable.red111);
		stepHolder.add(R.drawable.red112);
		stepHolder.add(R.drawable.red113);
		stepHolder.add(R.drawable.red114);
		stepHolder.add(R.drawable.red115);
		stepHolder.add(R.drawable.red116);
		stepHolder.add(R.drawable.red117);
		stepHolder.add(R.drawable.red118);
		stepHolder.add(R.drawable.red119);
		stepHolder.add(R.drawable.red120);
		stepHolder.add(R.drawable.red121);
		stepHolder.add(R.drawable.red122);
		stepHolder.add(R.drawable.red123);
		stepHolder.add(R.drawable.red124);
		stepHolder.add(R.drawable.red125);
		stepHolder.add(R.drawable.red126);
		stepHolder.add(R.drawable.red127);
		stepHolder.add(R.drawable.red128);
		stepHolder.add(R.drawable.red129);
		stepHolder.add(R.drawable.red130);
		stepHolder.add(R.drawable.red131);
		stepHolder.add(R.drawable.red132);
		stepHolder.add(R.drawable.red133);
		stepHolder.add(R.drawable.red134);
		stepHolder.add(R.drawable.red135);
		stepHolder.add(R.drawable.red136);
		stepHolder.add(R.drawable.red137);
		stepHolder.add(R.drawable.red138);
		stepHolder.add(R.drawable.red139);
		stepHolder.add(R.drawable.red140);
		stepHolder.add(R.drawable.red141);
		stepHolder.add(R.drawable.red142);
		stepHolder.add(R.drawable.red143);
		stepHolder.add(R.drawable.red144);
		stepHolder.add(R.drawable.red145);
		stepHolder.add(R.drawable.red146);
		stepHolder.add(R.drawable.red147);
		stepHolder.add(R.drawable.red148);
		stepHolder.add(R.drawable.red149);
		stepHolder.add(R.drawable.red150);
		stepHolder.add(R.drawable.red151);
		stepHolder.add(R.drawable.red152);
		stepHolder.add(R.drawable.red153);
		stepHolder.add(R.drawable.red154);
		stepHolder.add(R.drawable.red155);
		stepHolder.add(R.drawable.red156);
		stepHolder.add(R.drawable.red157);
		stepHolder.add(R.drawable.red158);
		stepHolder.add(R.drawable.red159);
		stepHolder.add(R.drawable.red160);
		stepHolder.add(R.drawable.red161);
		stepHolder.add(R.drawable.red162);
		stepHolder.add(R.drawable.red163);
		stepHolder.add(R.drawable.red164);
		stepHolder.add(R.drawable.red165);
		stepHolder.add(R.drawable.red166);
		stepHolder.add(R.drawable.red167);
		stepHolder.add(R.drawable.red168);
		stepHolder.add(R.drawable.red169);
		stepHolder.add(R.drawable.red170);
		stepHolder.add(R.drawable.red171);
		stepHolder.add(R.drawable.red172);
		stepHolder.add(R.drawable.red173);
		stepHolder.add(R.drawable.red174);
		// The second red174 entry, at index 174 after the first copy at index 173. It shifts
		// red175 to index 175, and every later frame moves up by one.
		stepHolder.add(R.drawable.red174);
		stepHolder.add(R.drawable.red175);
		stepHolder.add(R.drawable.red176);
		stepHolder.add(R.drawable.red177);
		stepHolder.add(R.drawable.red178);
		stepHolder.add(R.drawable.red179);
		stepHolder.add(R.drawable.red180);
		stepHolder.add(R.drawable.red181);
		stepHolder.add(R.drawable.red182);
		stepHolder.add(R.drawable.red183);
		stepHolder.add(R.drawable.red184);
		stepHolder.add(R.drawable.red185);
		stepHolder.add(R.drawable.red186);
		stepHolder.add(R.drawable.red187);
		stepHolder.add(R.drawable.red188);
		stepHolder.add(R.drawable.red189);
		stepHolder.add(R.drawable.red190);
		stepHolder.add(R.drawable.red191);
		stepHolder.add(R.drawable.red192);
		stepHolder.add(R.drawable.red193);
		stepHolder.add(R.drawable.red194);
		stepHolder.add(R.drawable.red195);
		stepHolder.add(R.drawable.red196);
		stepHolder.add(R.drawable.red197);
		stepHolder.add(R.drawable.red198);
		stepHolder.add(R.drawable.red199);
		stepHolder.add(R.drawable.red200);
		stepHolder.add(R.drawable.red201);
		stepHolder.add(R.drawable.red202);
		stepHolder.add(R.drawable.red203);
		stepHolder.add(R.drawable.red204);
		stepHolder.add(R.drawable.red205);
		stepHolder.add(R.drawable.red206);
		stepHolder.add(R.drawable.red207);
		stepHolder.add(R.drawable.red208);
		stepHolder.add(R.drawable.red209);
		stepHolder.add(R.drawable.red210);
		stepHolder.add(R.drawable.red211);
		stepHolder.add(R.drawable.red212);
		stepHolder.add(R.drawable.red213);
		stepHolder.add(R.drawable.red214);
		stepHolder.add(R.drawable.red215);
		stepHolder.add(R.drawable.red216);
		stepHolder.add(R.drawable.red217);
		stepHolder.add(R.drawable.red218);
		stepHolder.add(R.drawable.red219);
		stepHolder.add(R.drawable.red220);
		stepHolder.add(R.drawable.red221);
		stepHolder.add(R.drawable.red222);
		stepHolder.add(R.drawable.red223);
		stepHolder.add(R.drawable.red224);
		stepHolder.add(R.drawable.red225);
		stepHolder.add(R.drawable.red226);
		stepHolder.add(R.drawable.red227);
		stepHolder.add(R.drawable.red228);
		stepHolder.add(R.drawable.red229);
		stepHolder.add(R.drawable.red230);
		stepHolder.add(R.drawable.red231);
		stepHolder.add(R.drawable.red232);
		stepHolder.add(R.drawable.red233);
		stepHolder.add(R.drawable.red234);
		stepHolder.add(R.drawable.red235);
		stepHolder.add(R.drawable.red236);
		stepHolder.add(R.drawable.red237);
		stepHolder.add(R.drawable.red238);
		// Last entry, at index 239. The call that raises the index field to 240 returns 0,
		// wrapping back to red001.
		stepHolder.add(R.drawable.red239);
		return stepHolder;
	}

	/**
	 * Returns a new list with no entries, so step 4 has no frames to show.
	 */
	private ArrayList<Integer> getStep4StepHolder() {
		ArrayList<Integer> stepHolder = new ArrayList<Integer>();
		return stepHolder;
	}

	/**
	 * Step 3's frames: comp1_1_yellow001 through comp1_1_yellow239 in order with no repeats, 239
	 * entries, so one cycle lasts 14,340 ms at the 60 ms tick.
	 */
	private ArrayList<Integer> getStep3StepHolder() {
		ArrayList<Integer> stepHolder = new ArrayList<Integer>();
		// Index 0; as with the other lists, a step change starts drawing at index 1, so this frame
		// first appears after one full wrap.
		stepHolder.add(R.drawable.comp1_1_yellow001);
		stepHolder.add(R.drawable.comp1_1_yellow002);
		stepHolder.add(R.drawable.comp1_1_yellow003);
		stepHolder.add(R.drawable.comp1_1_yellow004);
		stepHolder.add(R.drawable.comp1_1_yellow005);
		stepHolder.add(R.drawable.comp1_1_yellow006);
		stepHolder.add(R.drawable.comp1_1_yellow007);
		stepHolder.add(R.drawable.comp1_1_yellow008);
		stepHolder.add(R.drawable.comp1_1_yellow009);
		stepHolder.add(R.drawable.comp1_1_yellow010);
		stepHolder.add(R.drawable.comp1_1_yellow011);
		stepHolder.add(R.drawable.comp1_1_yellow012);
		stepHolder.add(R.drawable.comp1_1_yellow013);
		stepHolder.add(R.drawable.comp1_1_yellow014);
		stepHolder.add(R.drawable.comp1_1_yellow015);
		stepHolder.add(R.drawable.comp1_1_yellow016);
		stepHolder.add(R.drawable.comp1_1_yellow017);
		stepHolder.add(R.drawable.comp1_1_yellow018);
		stepHolder.add(R.drawable.comp1_1_yellow019);
		stepHolder.add(R.drawable.comp1_1_yellow020);
		stepHolder.add(R.drawable.comp1_1_yellow021);
		stepHolder.add(R.drawable.comp1_1_yellow022);
		stepHolder.add(R.drawable.comp1_1_yellow023);
		stepHolder.add(R.drawable.comp1_1_yellow024);
		stepHolder.add(R.drawable.comp1_1_yellow025);
		stepHolder.add(R.drawable.comp1_1_yellow026);
		stepHolder.add(R.drawable.comp1_1_yellow027);
		stepHolder.add(R.drawable.comp1_1_yellow028);
		stepHolder.add(R.drawable.comp1_1_yellow029);
		stepHolder.add(R.drawable.comp1_1_yellow030);
		stepHolder.add(R.drawable.comp1_1_yellow031);
		stepHolder.add(R.drawable.comp1_1_yellow032);
		stepHolder.add(R.drawable.comp1_1_yellow033);
		stepHolder.add(R.drawable.comp1_1_yellow034);
		stepHolder.add(R.drawable.comp1_1_yellow035);
		stepHolder.add(R.drawable.comp1_1_yellow036);
		stepHolder.add(R.drawable.comp1_1_yellow037);
		stepHolder.add(R.drawable.comp1_1_yellow038);
		stepHolder.add(R.drawable.comp1_1_yellow039);
		stepHolder.add(R.drawable.comp1_1_yellow040);
		stepHolder.add(R.drawable.comp1_1_yellow041);
		stepHolder.add(R.drawable.comp1_1_yellow042);
		stepHolder.add(R.drawable.comp1_1_yellow043);
		stepHolder.add(R.drawable.comp1_1_yellow044);
		stepHolder.add(R.drawable.comp1_1_yellow045);
		stepHolder.add(R.drawable.comp1_1_yellow046);
		stepHolder.add(R.drawable.comp1_1_yellow047);
		stepHolder.add(R.drawable.comp1_1_yellow048);
		stepHolder.add(R.drawable.comp1_1_yellow049);
		stepHolder.add(R.drawable.comp1_1_yellow050);
		stepHolder.add(R.drawable.comp1_1_yellow051);
		stepHolder.add(R.drawable.comp1_1_yellow052);
		stepHolder.add(R.drawable.comp1_1_yellow053);
		stepHolder.add(R.drawable.comp1_1_yellow054);
		stepHolder.add(R.drawable.comp1_1_yellow055);
		stepHolder.add(R.drawable.comp1_1_yellow056);
		stepHolder.add(R.drawable.comp1_1_yellow057);
		stepHolder.add(R.drawable.comp1_1_yellow058);
		stepHolder.add(R.drawable.comp1_1_yellow059);
		stepHolder.add(R.drawable.comp1_1_yellow060);
		stepHolder.add(R.drawable.comp1_1_yellow061);
		stepHolder.add(R.drawable.comp1_1_yellow062);
		stepHolder.add(R.drawable.comp1_1_yellow063);
		stepHolder.add(R.drawable.comp1_1_yellow064);
		stepHolder.add(R.drawable.comp1_1_yellow065);
		stepHolder.add(R.drawable.comp1_1_yellow066);
		stepHolder.add(R.drawable.comp1_1_yellow067);
		stepHolder.add(R.drawable.comp1_1_yellow068);
		stepHolder.add(R.drawable.comp1_1_yellow069);
		stepHolder.add(R.drawable.comp1_1_yellow070);
		stepHolder.add(R.drawable.comp1_1_yellow071);
		stepHolder.add(R.drawable.comp1_1_yellow072);
		stepHolder.add(R.drawable.comp1_1_yellow073);
		stepHolder.add(R.drawable.comp1_1_yellow074);
		stepHolder.add(R.drawable.comp1_1_yellow075);
		stepHolder.add(R.drawable.comp1_1_yellow076);
		stepHolder.add(R.drawable.comp1_1_yellow077);
		stepHolder.add(R.drawable.comp1_1_yellow078);
		stepHolder.add(R.drawable.comp1_1_yellow079);
		stepHolder.add(R.drawable.comp1_1_yellow080);
		stepHolder.add(R.drawable.comp1_1_yellow081);
		stepHolder.add(R.drawable.comp1_1_yellow082);
		stepHolder.add(R.drawable.comp1_1_yellow083);
		stepHolder.add(R.drawable.comp1_1_yellow084);
		stepHolder.add(R.drawable.comp1_1_yellow085);
		stepHolder.add(R.drawable.comp1_1_yellow086);
		stepHolder.add(R.drawable.comp1_1_yellow087);
		stepHolder.add(R.drawable.comp1_1_yellow088);
		stepHolder.add(R.drawable.comp1_1_yellow089);
		stepHolder.add(R.drawable.comp1_1_yellow090);
		stepHolder.add(R.drawable.comp1_1_yellow091);
		stepHolder.add(R.drawable.comp1_1_yellow092);
		stepHolder.add(R.drawable.comp1_1_yellow093);
		stepHolder.add(R.drawable.comp1_1_yellow094);
		stepHolder.add(R.drawable.comp1_1_yellow095);
		stepHolder.add(R.drawable.comp1_1_yellow096);
		stepHolder.add(R.drawable.comp1_1_yellow097);
		stepHolder.add(R.drawable.comp1_1_yellow098);
		stepHolder.add(R.drawable.comp1_1_yellow099);
		stepHolder.add(R.drawable.comp1_1_yellow100);
		stepHolder.add(R.drawable.comp1_1_yellow101);
		stepHolder.add(R.drawable.comp1_1_yellow102);
		stepHolder.add(R.drawable.comp1_1_yellow103);
		stepHolder.add(R.drawable.comp1_1_yellow104);
		stepHolder.add(R.drawable.comp1_1_yellow105);
		stepHolder.add(R.drawable.comp1_1_yellow106);
		stepHolder.add(R.drawable.comp1_1_yellow107);
		stepHolder.add(R.drawable.comp1_1_yellow108);
		stepHolder.add(R.drawable.comp1_1_yellow109);
		stepHolder.add(R.drawable.comp1_1_yellow110);
		stepHolder.add(R.drawable.comp1_1_yellow111);
		stepHolder.add(R.drawable.comp1_1_yellow112);
		stepHolder.add(R.drawable.comp1_1_yellow113);
		stepHolder.add(R.drawable.comp1_1_yellow114);
		stepHolder.add(R.drawable.comp1_1_yellow115);
		stepHolder.add(R.drawable.comp1_1_yellow116);
		stepHolder.add(R.drawable.comp1_1_yellow117);
		stepHolder.add(R.drawable.comp1_1_yellow118);
		stepHolder.add(R.drawable.comp1_1_yellow119);
		stepHolder.add(R.drawable.comp1_1_yellow120);
		stepHolder.add(R.drawable.comp1_1_yellow121);
		stepHolder.add(R.drawable.comp1_1_yellow122);
		stepHolder.add(R.drawable.comp1_1_yellow123);
		stepHolder.add(R.drawable.comp1_1_yellow124);
		stepHolder.add(R.drawable.comp1_1_yellow125);
		stepHolder.add(R.drawable.comp1_1_yellow126);
		stepHolder.add(R.drawable.comp1_1_yellow127);
		stepHolder.add(R.drawable.comp1_1_yellow128);
		stepHolder.add(R.drawable.comp1_1_yellow129);
		stepHolder.add(R.drawable.comp1_1_yellow130);
		stepHolder.add(R.drawable.comp1_1_yellow131);
		stepHolder.add(R.drawable.comp1_1_yellow132);
		stepHolder.add(R.drawable.comp1_1_yellow133);
		stepHolder.add(R.drawable.comp1_1_yellow134);
		stepHolder.add(R.drawable.comp1_1_yellow135);
		stepHolder.add(R.drawable.comp1_1_yellow136);
		stepHolder.add(R.drawable.comp1_1_yellow137);
		stepHolder.add(R.drawable.comp1_1_yellow138);
		stepHolder.add(R.drawable.comp1_1_yellow139);
		stepHolder.add(R.drawable.comp1_1_yellow140);
		stepHolder.add(R.drawable.comp1_1_yellow141);
		stepHolder.add(R.drawable.comp1_1_yellow142);
		stepHolder.add(R.drawable.comp1_1_yellow143);
		stepHolder.add(R.drawable.comp1_1_yellow144);
		stepHolder.add(R.drawable.comp1_1_yellow145);
		stepHolder.add(R.drawable.comp1_1_yellow146);
		stepHolder.add(R.drawable.comp1_1_yellow147);
		stepHolder.add(R.drawable.comp1_1_yellow148);
		stepHolder.add(R.drawable.comp1_1_yellow149);
		stepHolder.add(R.drawable.comp1_1_yellow150);
		stepHolder.add(R.drawable.comp1_1_yellow151);
		stepHolder.add(R.drawable.comp1_1_yellow152);
		stepHolder.add(R.drawable.comp1_1_yellow153);
		stepHolder.add(R.drawable.comp1_1_yellow154);
		stepHolder.add(R.drawable.comp1_1_yellow155);
		stepHolder.add(R.drawable.comp1_1_yellow156);
		stepHolder.add(R.drawable.comp1_1_yellow157);
		stepHolder.add(R.drawable.comp1_1_yellow158);
		stepHolder.add(R.drawable.comp1_1_yellow159);
		stepHolder.add(R.drawable.comp1_1_yellow160);
		stepHolder.add(R.drawable.comp1_1_yellow161);
		stepHolder.add(R.drawable.comp1_1_yellow162);
		stepHolder.add(R.drawable.comp1_1_yellow163);
		stepHolder.add(R.drawable.comp1_1_yellow164);
		stepHolder.add(R.drawable.comp1_1_yellow165);
		stepHolder.add(R.drawable.comp1_1_yellow166);
		stepHolder.add(R.drawable.comp1_1_yellow167);
		stepHolder.add(R.drawable.comp1_1_yellow168);
		stepHolder.add(R.drawable.comp1_1_yellow169);
		stepHolder.add(R.drawable.comp1_1_yellow170);
		stepHolder.add(R.drawable.comp1_1_yellow171);
		stepHolder.add(R.drawable.comp1_1_yellow172);
		stepHolder.add(R.drawable.comp1_1_yellow173);
		stepHolder.add(R.drawable.comp1_1_yellow174);
		stepHolder.add(R.drawable.comp1_1_yellow175);
		stepHolder.add(R.drawable.comp1_1_yellow176);
		stepHolder.add(R.drawable.comp1_1_yellow177);
		stepHolder.add(R.drawable.comp1_1_yellow178);
		stepHolder.add(R.drawable.comp1_1_yellow179);
		stepHolder.add(R.drawable.comp1_1_yellow180);
		stepHolder.add(R.drawable.comp1_1_yellow181);
		stepHolder.add(R.drawable.comp1_1_yellow182);
		stepHolder.add(R.drawable.comp1_1_yellow183);
		stepHolder.add(R.drawable.comp1_1_yellow184);
		stepHolder.add(R.drawable.comp1_1_yellow185);
		stepHolder.add(R.drawable.comp1_1_yellow186);
		stepHolder.add(R.drawable.comp1_1_yellow187);
		stepHolder.add(R.drawable.comp1_1_yellow188);
		stepHolder.add(R.drawable.comp1_1_yellow189);
		stepHolder.add(R.drawable.comp1_1_yellow190);
		stepHolder.add(R.drawable.comp1_1_yellow191);
		stepHolder.add(R.drawable.comp1_1_yellow192);
		stepHolder.add(R.drawable.comp1_1_yellow193);
		stepHolder.add(R.drawable.comp1_1_yellow194);
		stepHolder.add(R.drawable.comp1_1_yellow195);
		stepHolder.add(R.drawable.comp1_1_yellow196);
		stepHolder.add(R.drawable.comp1_1_yellow197);
		stepHolder.add(R.drawable.comp1_1_yellow198);
		stepHolder.add(R.drawable.comp1_1_yellow199);
		stepHolder.add(R.drawable.comp1_1_yellow200);
		stepHolder.add(R.drawable.comp1_1_yellow201);
		stepHolder.add(R.drawable.comp1_1_yellow202);
		stepHolder.add(R.drawable.comp1_1_yellow203);
		stepHolder.add(R.drawable.comp1_1_yellow204);
		stepHolder.add(R.drawable.comp1_1_yellow205);
		stepHolder.add(R.drawable.comp1_1_yellow206);
		stepHolder.add(R.drawable.comp1_1_yellow207);
		stepHolder.add(R.drawable.comp1_1_yellow208);
		stepHolder.add(R.drawable.comp1_1_yellow209);
		stepHolder.add(R.drawable.comp1_1_yellow210);
		stepHolder.add(R.drawable.comp1_1_yellow211);
		stepHolder.add(R.drawable.comp1_1_yellow212);
		stepHolder.add(R.drawable.comp1_1_yellow213);
		stepHolder.add(R.drawable.comp1_1_yellow214);
		stepHolder.add(R.drawable.comp1_1_yellow215);
		stepHolder.add(R.drawable.comp1_1_yellow216);
		stepHolder.add(R.drawable.comp1_1_yellow217);
		stepHolder.add(R.drawable.comp1_1_yellow218);
		stepHolder.add(R.drawable.comp1_1_yellow219);
		stepHolder.add(R.drawable.comp1_1_yellow220);
		stepHolder.add(R.drawable.comp1_1_yellow221);
		stepHolder.add(R.drawable.comp1_1_yellow222);
		stepHolder.add(R.drawable.comp1_1_yellow223);
		stepHolder.add(R.drawable.comp1_1_yellow224);
		stepHolder.add(R.drawable.comp1_1_yellow225);
		stepHolder.add(R.drawable.comp1_1_yellow226);
		stepHolder.add(R.drawable.comp1_1_yellow227);
		stepHolder.add(R.drawable.comp1_1_yellow228);
		stepHolder.add(R.drawable.comp1_1_yellow229);
		stepHolder.add(R.drawable.comp1_1_yellow230);
		stepHolder.add(R.drawable.comp1_1_yellow231);
		stepHolder.add(R.drawable.comp1_1_yellow232);
		stepHolder.add(R.drawable.comp1_1_yellow233);
		stepHolder.add(R.drawable.comp1_1_yellow234);
		stepHolder.add(R.drawable.comp1_1_yellow235);
		stepHolder.add(R.drawable.comp1_1_yellow236);
		stepHolder.add(R.drawable.comp1_1_yellow237);
		stepHolder.add(R.drawable.comp1_1_yellow238);
		// Last entry, at index 238. When the index field reaches 239, 239 % 239 = 0 wraps back to
		// comp1_1_yellow001.
		stepHolder.add(R.drawable.comp1_1_yellow239);
		return stepHolder;
	}

	/**
	 * Step 2's frames: green1_1_green001 through green1_1_green239 in order with no repeats, 239
	 * entries, giving the same 14,340 ms cycle as step 3.
	 */
	private ArrayList<Integer> getStep2StepHolder() {
		ArrayList<Integer> stepHolder = new ArrayList<Integer>();
		// Index 0, shown only after the list wraps, because a step change resets the index to 0
		// and the next tick pre-increments it to 1.
		stepHolder.add(R.drawable.green1_1_green001);
		stepHolder.add(R.drawable.green1_1_green002);
		stepHolder.add(R.drawable.green1_1_green003);
		stepHolder.add(R.drawable.green1_1_green004);
		stepHolder.add(R.drawable.green1_1_green005);
		stepHolder.add(R.drawable.green1_1_green006);
		stepHolder.add(R.drawable.green1_1_green007);
		stepHolder.add(R.drawable.green1_1_green008);
		stepHolder.add(R.drawable.green1_1_green009);
		stepHolder.add(R.drawable.green1_1_green010);
		stepHolder.add(R.drawable.green1_1_green011);
		stepHolder.add(R.drawable.green1_1_green012);
		stepHolder.add(R.drawable.green1_1_green013);
		stepHolder.add(R.drawable.green1_1_green014);
		stepHolder.add(R.drawable.green1_1_green015);
		stepHolder.add(R.drawable.green1_1_green016);
		stepHolder.add(R.drawable.green1_1_green017);
		stepHolder.add(R.drawable.green1_1_green018);
		stepHolder.add(R.drawable.green1_1_green019);
		stepHolder.add(R.drawable.green1_1_green020);
		stepHolder.add(R.drawable.green1_1_green021);
		stepHolder.add(R.drawable.green1_1_green022);
		stepHolder.add(R.drawable.green1_1_green023);
		stepHolder.add(R.drawable.green1_1_green024);
		stepHolder.add(R.drawable.green1_1_green025);
		stepHolder.add(R.drawable.green1_1_green026);
		stepHolder.add(R.drawable.green1_1_green027);
		stepHolder.add(R.drawable.green1_1_green028);
		stepHolder.add(R.drawable.green1_1_green029);
		stepHolder.add(R.drawable.green1_1_green030);
		stepHolder.add(R.drawable.green1_1_green031);
		stepHolder.add(R.drawable.green1_1_green032);
		stepHolder.add(R.drawable.green1_1_green033);
		stepHolder.add(R.drawable.green1_1_green034);
		stepHolder.add(R.drawable.green1_1_green035);
		stepHolder.add(R.drawable.green1_1_green036);
		stepHolder.add(R.drawable.green1_1_green037);
		stepHolder.add(R.drawable.green1_1_green038);
		stepHolder.add(R.drawable.green1_1_green039);
		stepHolder.add(R.drawable.green1_1_green040);
		stepHolder.add(R.drawable.green1_1_green041);
		stepHolder.add(R.drawable.green1_1_green042);
		stepHolder.add(R.drawable.green1_1_green043);
		stepHolder.add(R.drawable.green1_1_green044);
		stepHolder.add(R.drawable.green1_1_green045);
		stepHolder.add(R.drawable.green1_1_green046);
		stepHolder.add(R.drawable.green1_1_green047);
		stepHolder.add(R.drawable.green1_1_green048);
		stepHolder.add(R.drawable.green1_1_green049);
		stepHolder.add(R.drawable.green1_1_green050);
		stepHolder.add(R.drawable.green1_1_green051);
		stepHolder.add(R.drawable.green1_1_green052);
		stepHolder.add(R.drawable.green1_1_green053);
		stepHolder.add(R.drawable.green1_1_green054);
		stepHolder.add(R.drawable.green1_1_green055);
		stepHolder.add(R.drawable.green1_1_green056);
		stepHolder.add(R.drawable.green1_1_green057);
		stepHolder.add(R.drawable.green1_1_green058);
		stepHolder.add(R.drawable.green1_1_green059);
		stepHolder.add(R.drawable.green1_1_green060);
		stepHolder.add(R.drawable.green1_1_green061);
		stepHolder.add(R.drawable.green1_1_green062);
		stepHolder.add(R.drawable.green1_1_green063);
		stepHolder.add(R.drawable.green1_1_green064);
		stepHolder.add(R.drawable.green1_1_green065);
		stepHolder.add(R.drawable.green1_1_green066);
		stepHolder.add(R.drawable.green1_1_green067);
		stepHolder.add(R.drawable.green1_1_green068);
		stepHolder.add(R.drawable.green1_1_green069);
		stepHolder.add(R.drawable.green1_1_green070);
		stepHolder.add(R.drawable.green1_1_green071);
		stepHolder.add(R.drawable.green1_1_green072);
		stepHolder.add(R.drawable.green1_1_green073);
		stepHolder.add(R.drawable.green1_1_green074);
		stepHolder.add(R.drawable.green1_1_green075);
		stepHolder.add(R.drawable.green1_1_green076);
		stepHolder.add(R.drawable.green1_1_green077);
		stepHolder.add(R.drawable.green1_1_green078);
		stepHolder.add(R.drawable.green1_1_green079);
		stepHolder.add(R.drawable.green1_1_green080);
		stepHolder.add(R.drawable.green1_1_green081);
		stepHolder.add(R.drawable.green1_1_green082);
		stepHolder.add(R.drawable.green1_1_green083);
		stepHolder.add(R.drawable.green1_1_green084);
		stepHolder.add(R.drawable.green1_1_green085);
		stepHolder.add(R.drawable.green1_1_green086);
		stepHolder.add(R.drawable.green1_1_green087);
		stepHolder.add(R.drawable.green1_1_green088);
		stepHolder.add(R.drawable.green1_1_green089);
		stepHolder.add(R.drawable.green1_1_green090);
		stepHolder.add(R.drawable.green1_1_green091);
		stepHolder.add(R.drawable.green1_1_green092);
		stepHolder.add(R.drawable.green1_1_green093);
		stepHolder.add(R.drawable.green1_1_green094);
		stepHolder.add(R.drawable.green1_1_green095);
		stepHolder.add(R.drawable.green1_1_green096);
		stepHolder.add(R.drawable.green1_1_green097);
		stepHolder.add(R.drawable.green1_1_green098);
		stepHolder.add(R.drawable.green1_1_green099);
		stepHolder.add(R.drawable.green1_1_green100);
		stepHolder.add(R.drawable.green1_1_green101);
		stepHolder.add(R.drawable.green1_1_green102);
		stepHolder.add(R.drawable.green1_1_green103);
		stepHolder.add(R.drawable.green1_1_green104);
		stepHolder.add(R.drawable.green1_1_green105);
		stepHolder.add(R.drawable.green1_1_green106);
		stepHolder.add(R.drawable.green1_1_green107);
		stepHolder.add(R.drawable.green1_1_green108);
		stepHolder.add(R.drawable.green1_1_green109);
		stepHolder.add(R.drawable.green1_1_green110);
		stepHolder.add(R.drawable.green1_1_green111);
		stepHolder.add(R.drawable.green1_1_green112);
		stepHolder.add(R.drawable.green1_1_green113);
		stepHolder.add(R.drawable.green1_1_green114);
		stepHolder.add(R.drawable.green1_1_green115);
		stepHolder.add(R.drawable.green1_1_green116);
		stepHolder.add(R.drawable.green1_1_green117);
		stepHolder.add(R.drawable.green1_1_green118);
		stepHolder.add(R.drawable.green1_1_green119);
		stepHolder.add(R.drawable.green1_1_green120);
		stepHolder.add(R.drawable.green1_1_green121);
		stepHolder.add(R.drawable.green1_1_green122);
		stepHolder.add(R.drawable.green1_1_green123);
		stepHolder.add(R.drawable.green1_1_green124);
		stepHolder.add(R.drawable.green1_1_green125);
		stepHolder.add(R.drawable.green1_1_green126);
		stepHolder.add(R.drawable.green1_1_green127);
		stepHolder.add(R.drawable.green1_1_green128);
		stepHolder.add(R.drawable.green1_1_green129);
		stepHolder.add(R.drawable.green1_1_green130);
		stepHolder.add(R.drawable.green1_1_green131);
		stepHolder.add(R.drawable.green1_1_green132);
		stepHolder.add(R.drawable.green1_1_green133);
		stepHolder.add(R.drawable.green1_1_green134);
		stepHolder.add(R.drawable.green1_1_green135);
		stepHolder.add(R.drawable.green1_1_green136);
		stepHolder.add(R.drawable.green1_1_green137);
		stepHolder.add(R.drawable.green1_1_green138);
		stepHolder.add(R.drawable.green1_1_green139);
		stepHolder.add(R.drawable.green1_1_green140);
		stepHolder.add(R.drawable.green1_1_green141);
		stepHolder.add(R.drawable.green1_1_green142);
		stepHolder.add(R.drawable.green1_1_green143);
		stepHolder.add(R.drawable.green1_1_green144);
		stepHolder.add(R.drawable.green1_1_green145);
		stepHolder.add(R.drawable.green1_1_green146);
		stepHolder.add(R.drawable.green1_1_green147);
		stepHolder.add(R.drawable.green1_1_green148);
		stepHolder.add(R.drawable.green1_1_green149);
		stepHolder.add(R.drawable.green1_1_green150);
		stepHolder.add(R.drawable.green1_1_green151);
		stepHolder.add(R.drawable.green1_1_green152);
		stepHolder.add(R.drawable.green1_1_green153);
		stepHolder.add(R.drawable.green1_1_green154);
		stepHolder.add(R.drawable.green1_1_green155);
		stepHolder.add(R.drawable.green1_1_green156);
		stepHolder.add(R.drawable.green1_1_green157);
		stepHolder.add(R.drawable.green1_1_green158);
		stepHolder.add(R.drawable.green1_1_green159);
		stepHolder.add(R.drawable.green1_1_green160);
		stepHolder.add(R.drawable.green1_1_green161);
		stepHolder.add(R.drawable.green1_1_green162);
		stepHolder.add(R.drawable.green1_1_green163);
		stepHolder.add(R.drawable.green1_1_green164);
		stepHolder.add(R.drawable.green1_1_green165);
		stepHolder.add(R.drawable.green1_1_green166);
		stepHolder.add(R.drawable.green1_1_green167);
		stepHolder.add(R.drawable.green1_1_green168);
		stepHolder.add(R.drawable.green1_1_green169);
		stepHolder.add(R.drawable.green1_1_green170);
		stepHolder.add(R.drawable.green1_1_green171);
		stepHolder.add(R.drawable.green1_1_green172);
		stepHolder.add(R.drawable.green1_1_green173);
		stepHolder.add(R.drawable.green1_1_green174);
		stepHolder.add(R.drawable.green1_1_green175);
		stepHolder.add(R.drawable.green1_1_green176);
		stepHolder.add(R.drawable.green1_1_green177);
		stepHolder.add(R.drawable.green1_1_green178);
		stepHolder.add(R.drawable.green1_1_green179);
		stepHolder.add(R.drawable.green1_1_green180);
		stepHolder.add(R.drawable.green1_1_green181);
		stepHolder.add(R.drawable.green1_1_green182);
		stepHolder.add(R.drawable.green1_1_green183);
		stepHolder.add(R.drawable.green1_1_green184);
		stepHolder.add(R.drawable.green1_1_green185);
		stepHolder.add(R.drawable.green1_1_green186);
		stepHolder.add(R.drawable.green1_1_green187);
		stepHolder.add(R.drawable.green1_1_green188);
		stepHolder.add(R.drawable.green1_1_green189);
		stepHolder.add(R.drawable.green1_1_green190);
		stepHolder.add(R.drawable.green1_1_green191);
		stepHolder.add(R.drawable.green1_1_green192);
		stepHolder.add(R.drawable.green1_1_green193);
		stepHolder.add(R.drawable.green1_1_green194);
		stepHolder.add(R.drawable.green1_1_green195);
		stepHolder.add(R.drawable.green1_1_green196);
		stepHolder.add(R.drawable.green1_1_green197);
		stepHolder.add(R.drawable.green1_1_green198);
		stepHolder.add(R.drawable.green1_1_green199);
		stepHolder.add(R.drawable.green1_1_green200);
		stepHolder.add(R.drawable.green1_1_green201);
		stepHolder.add(R.drawable.green1_1_green202);
		stepHolder.add(R.drawable.green1_1_green203);
		stepHolder.add(R.drawable.green1_1_green204);
		stepHolder.add(R.drawable.green1_1_green205);
		stepHolder.add(R.drawable.green1_1_green206);
		stepHolder.add(R.drawable.green1_1_green207);
		stepHolder.add(R.drawable.green1_1_green208);
		stepHolder.add(R.drawable.green1_1_green209);
		stepHolder.add(R.drawable.green1_1_green210);
		stepHolder.add(R.drawable.green1_1_green211);
		stepHolder.add(R.drawable.green1_1_green212);
		stepHolder.add(R.drawable.green1_1_green213);
		stepHolder.add(R.drawable.green1_1_green214);
		stepHolder.add(R.drawable.green1_1_green215);
		stepHolder.add(R.drawable.green1_1_green216);
		stepHolder.add(R.drawable.green1_1_green217);
		stepHolder.add(R.drawable.green1_1_green218);
		stepHolder.add(R.drawable.green1_1_green219);
		stepHolder.add(R.drawable.green1_1_green220);
		stepHolder.add(R.drawable.green1_1_green221);
		stepHolder.add(R.drawable.green1_1_green222);
		stepHolder.add(R.drawable.green1_1_green223);
		stepHolder.add(R.drawable.green1_1_green224);
		stepHolder.add(R.drawable.green1_1_green225);
		stepHolder.add(R.drawable.green1_1_green226);
		stepHolder.add(R.drawable.green1_1_green227);
		stepHolder.add(R.drawable.green1_1_green228);
		stepHolder.add(R.drawable.green1_1_green229);
		stepHolder.add(R.drawable.green1_1_green230);
		stepHolder.add(R.drawable.green1_1_green231);
		stepHolder.add(R.drawable.green1_1_green232);
		stepHolder.add(R.drawable.green1_1_green233);
		stepHolder.add(R.drawable.green1_1_green234);
		stepHolder.add(R.drawable.green1_1_green235);
		stepHolder.add(R.drawable.green1_1_green236);
		stepHolder.add(R.drawable.green1_1_green237);
		stepHolder.add(R.drawable.green1_1_green238);
		// Last entry, at index 238; the next tick wraps to index 0 and green1_1_green001.
		stepHolder.add(R.drawable.green1_1_green239);
		return stepHolder;
	}

	/**
	 * Returns a new list with no entries, the same as step 4, so step 5 has no frames to show.
	 */
	private ArrayList<Integer> getStep5StepHolder() {
		ArrayList<Integer> stepHolder = new ArrayList<Integer>();
		return stepHolder;
	}
}
