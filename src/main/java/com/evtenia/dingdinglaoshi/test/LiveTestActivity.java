/*
 * Draws one hard-coded stroke onto a full-screen test palette three seconds after start, and holds
 * a time-windowed replay loop for recorded actions. The loop runs on replayHandler: each message
 * 111 asks replayNextWindow for the actions in the current 500 ms slice of replayTime and hands
 * them to replayer. It then advances replayTime and schedules the next tick. replayIndex and
 * replayTime are the cursor shared between ticks, and replayActions must be in time order for the
 * window scan to stop at the right place. onDestroy clears every pending tick and the delayed
 * draw.
 */
package com.evtenia.dingdinglaoshi.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.view.MyTestPalette;

import java.util.ArrayList;
import java.util.List;

public class LiveTestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Receives each batch chosen by replayNextWindow, once per tick while unplayed actions remain,
     * even when that batch is empty.
     */
    private ReplayController replayer;
    private MyTestPalette palette;
    /**
     * Actions to replay, expected in ascending getTime() order, because the window scan stops at
     * the first action later than the window's end.
     */
    private List<ReplayAction> replayActions = new ArrayList<>();
    /**
     * Start of the current window in ms of replay time; it grows by 500 on every tick after the
     * window is played, so the first window covers 0 to 500.
     */
    private int replayTime = 0;
    /**
     * Index of the first action not yet played; it only moves forward, so no action reaches
     * replayer twice even though neighbouring windows share their boundary time.
     */
    private int replayIndex = 0;
    private Handler replayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 111 is the replay tick; any other message is ignored.
            if (msg.what == 111) {
                replayNextWindow();
                replayTime += 500;
                // Dropping any queued tick before scheduling the next one leaves a single pending
                // tick, so a stray extra 111 cannot start a second chain that advances replayTime
                // twice per 500 ms.
                removeMessages(111);
                sendEmptyMessageDelayed(111, 500);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reply_test);
        palette = (MyTestPalette) findViewById(R.id.mypalette);
        ImageView imag = (ImageView) findViewById(R.id.img);
        imag.setImageResource(R.mipmap.ic_launcher);
        // Page 2 is selected before the delayed draw runs.
        palette.setCurPage(2);
        // The draw is posted on replayHandler, so onDestroy's removeCallbacksAndMessages also
        // cancels it if the screen closes within the 3000 ms delay.
        replayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // One stroke as JSON: a sendTime, a lineData list of x/y points in drawing order,
                // a lineWidth of 3 and a lineColor of 0.
                String date = "{\"sendTime\":\"1516288215\",\"lineData\":[{\"x\":92,\"y\":446},{\"x\":92,\"y\":445},{\"x\":92,\"y\":442},{\"x\":92,\"y\":440},{\"x\":92,\"y\":437},{\"x\":92,\"y\":432},{\"x\":92,\"y\":428},{\"x\":92,\"y\":422},{\"x\":92,\"y\":414},{\"x\":92,\"y\":406},{\"x\":92,\"y\":398},{\"x\":92,\"y\":391},{\"x\":92,\"y\":382},{\"x\":92,\"y\":374},{\"x\":92,\"y\":366},{\"x\":92,\"y\":359},{\"x\":92,\"y\":349},{\"x\":93,\"y\":344},{\"x\":93,\"y\":338},{\"x\":94,\"y\":332},{\"x\":94,\"y\":327},{\"x\":95,\"y\":321},{\"x\":96,\"y\":314},{\"x\":96,\"y\":308},{\"x\":97,\"y\":302},{\"x\":98,\"y\":295},{\"x\":100,\"y\":288},{\"x\":101,\"y\":281},{\"x\":102,\"y\":277},{\"x\":103,\"y\":274},{\"x\":104,\"y\":270},{\"x\":105,\"y\":268},{\"x\":105,\"y\":266},{\"x\":106,\"y\":265},{\"x\":107,\"y\":262},{\"x\":108,\"y\":260},{\"x\":108,\"y\":258},{\"x\":110,\"y\":254},{\"x\":111,\"y\":252},{\"x\":112,\"y\":250},{\"x\":114,\"y\":248},{\"x\":115,\"y\":244},{\"x\":116,\"y\":242},{\"x\":117,\"y\":241},{\"x\":118,\"y\":238},{\"x\":119,\"y\":238},{\"x\":120,\"y\":238},{\"x\":121,\"y\":240},{\"x\":121,\"y\":241},{\"x\":123,\"y\":243},{\"x\":124,\"y\":246},{\"x\":126,\"y\":249},{\"x\":128,\"y\":253},{\"x\":130,\"y\":257},{\"x\":131,\"y\":262},{\"x\":133,\"y\":267},{\"x\":135,\"y\":271},{\"x\":137,\"y\":277},{\"x\":137,\"y\":281},{\"x\":138,\"y\":287},{\"x\":140,\"y\":292},{\"x\":141,\"y\":297},{\"x\":142,\"y\":302},{\"x\":143,\"y\":308},{\"x\":145,\"y\":312},{\"x\":146,\"y\":319},{\"x\":147,\"y\":325},{\"x\":149,\"y\":330},{\"x\":151,\"y\":337},{\"x\":152,\"y\":344},{\"x\":154,\"y\":352},{\"x\":156,\"y\":360},{\"x\":157,\"y\":368},{\"x\":159,\"y\":374},{\"x\":160,\"y\":381},{\"x\":161,\"y\":386},{\"x\":161,\"y\":391},{\"x\":162,\"y\":396},{\"x\":163,\"y\":402},{\"x\":163,\"y\":405},{\"x\":163,\"y\":406},{\"x\":163,\"y\":407},{\"x\":163,\"y\":408},{\"x\":163,\"y\":409},{\"x\":163,\"y\":411},{\"x\":163,\"y\":411},{\"x\":163,\"y\":411},{\"x\":163,\"y\":407},{\"x\":163,\"y\":402},{\"x\":164,\"y\":392},{\"x\":165,\"y\":385},{\"x\":166,\"y\":374},{\"x\":167,\"y\":365},{\"x\":168,\"y\":357},{\"x\":170,\"y\":348},{\"x\":170,\"y\":339},{\"x\":172,\"y\":329},{\"x\":173,\"y\":320},{\"x\":175,\"y\":311},{\"x\":177,\"y\":300},{\"x\":179,\"y\":291},{\"x\":181,\"y\":280},{\"x\":183,\"y\":270},{\"x\":185,\"y\":260},{\"x\":188,\"y\":249},{\"x\":189,\"y\":240},{\"x\":191,\"y\":231},{\"x\":192,\"y\":223},{\"x\":193,\"y\":216},{\"x\":193,\"y\":211},{\"x\":193,\"y\":209},{\"x\":193,\"y\":206},{\"x\":194,\"y\":206},{\"x\":195,\"y\":206},{\"x\":195,\"y\":208},{\"x\":195,\"y\":212},{\"x\":196,\"y\":218},{\"x\":198,\"y\":225},{\"x\":201,\"y\":233},{\"x\":203,\"y\":244},{\"x\":206,\"y\":255},{\"x\":208,\"y\":267},{\"x\":210,\"y\":277},{\"x\":213,\"y\":288},{\"x\":216,\"y\":297},{\"x\":217,\"y\":309},{\"x\":220,\"y\":320},{\"x\":222,\"y\":330},{\"x\":225,\"y\":342},{\"x\":228,\"y\":353},{\"x\":231,\"y\":364},{\"x\":234,\"y\":373},{\"x\":237,\"y\":381},{\"x\":240,\"y\":388},{\"x\":243,\"y\":394},{\"x\":245,\"y\":398},{\"x\":246,\"y\":400},{\"x\":247,\"y\":403},{\"x\":249,\"y\":404},{\"x\":249,\"y\":405},{\"x\":249,\"y\":405},{\"x\":249,\"y\":404},{\"x\":249,\"y\":399},{\"x\":250,\"y\":389},{\"x\":251,\"y\":379},{\"x\":252,\"y\":366},{\"x\":253,\"y\":353},{\"x\":254,\"y\":336},{\"x\":255,\"y\":319},{\"x\":255,\"y\":305},{\"x\":255,\"y\":289},{\"x\":255,\"y\":272},{\"x\":255,\"y\":258},{\"x\":256,\"y\":243},{\"x\":256,\"y\":235},{\"x\":257,\"y\":228},{\"x\":258,\"y\":225},{\"x\":258,\"y\":224},{\"x\":258,\"y\":223},{\"x\":259,\"y\":224},{\"x\":260,\"y\":227},{\"x\":262,\"y\":235},{\"x\":265,\"y\":243},{\"x\":268,\"y\":253},{\"x\":272,\"y\":265},{\"x\":275,\"y\":276},{\"x\":281,\"y\":291},{\"x\":286,\"y\":305},{\"x\":293,\"y\":320},{\"x\":301,\"y\":336},{\"x\":308,\"y\":349},{\"x\":315,\"y\":364},{\"x\":321,\"y\":375},{\"x\":328,\"y\":386},{\"x\":334,\"y\":395},{\"x\":339,\"y\":399},{\"x\":341,\"y\":402},{\"x\":342,\"y\":403},{\"x\":342,\"y\":404},{\"x\":343,\"y\":403},{\"x\":344,\"y\":397},{\"x\":345,\"y\":389},{\"x\":347,\"y\":380},{\"x\":349,\"y\":369},{\"x\":353,\"y\":356},{\"x\":355,\"y\":343},{\"x\":358,\"y\":328},{\"x\":362,\"y\":312},{\"x\":364,\"y\":297},{\"x\":366,\"y\":281},{\"x\":368,\"y\":267},{\"x\":369,\"y\":253},{\"x\":370,\"y\":241},{\"x\":370,\"y\":233},{\"x\":370,\"y\":227},{\"x\":370,\"y\":225},{\"x\":370,\"y\":223},{\"x\":370,\"y\":225},{\"x\":370,\"y\":233},{\"x\":370,\"y\":242},{\"x\":370,\"y\":251},{\"x\":370,\"y\":263},{\"x\":372,\"y\":274},{\"x\":373,\"y\":285},{\"x\":374,\"y\":295},{\"x\":377,\"y\":306},{\"x\":379,\"y\":318},{\"x\":382,\"y\":329},{\"x\":386,\"y\":338},{\"x\":389,\"y\":347},{\"x\":391,\"y\":354},{\"x\":395,\"y\":357},{\"x\":397,\"y\":361},{\"x\":400,\"y\":362},{\"x\":402,\"y\":363},{\"x\":403,\"y\":363},{\"x\":405,\"y\":363},{\"x\":407,\"y\":361},{\"x\":410,\"y\":356},{\"x\":414,\"y\":349},{\"x\":418,\"y\":342},{\"x\":422,\"y\":331},{\"x\":427,\"y\":320},{\"x\":431,\"y\":309},{\"x\":435,\"y\":297},{\"x\":439,\"y\":286},{\"x\":442,\"y\":274},{\"x\":446,\"y\":260},{\"x\":448,\"y\":246},{\"x\":450,\"y\":233},{\"x\":452,\"y\":220},{\"x\":453,\"y\":207},{\"x\":453,\"y\":197},{\"x\":454,\"y\":191},{\"x\":454,\"y\":189},{\"x\":454,\"y\":186},{\"x\":454,\"y\":184},{\"x\":454,\"y\":183},{\"x\":455,\"y\":183},{\"x\":455,\"y\":184},{\"x\":455,\"y\":185},{\"x\":455,\"y\":190},{\"x\":455,\"y\":193},{\"x\":456,\"y\":197},{\"x\":456,\"y\":200},{\"x\":457,\"y\":206},{\"x\":457,\"y\":209},{\"x\":458,\"y\":212},{\"x\":459,\"y\":215},{\"x\":460,\"y\":218},{\"x\":460,\"y\":220},{\"x\":462,\"y\":223},{\"x\":462,\"y\":225},{\"x\":463,\"y\":228},{\"x\":464,\"y\":233},{\"x\":465,\"y\":236},{\"x\":467,\"y\":242},{\"x\":469,\"y\":248},{\"x\":472,\"y\":254},{\"x\":475,\"y\":260},{\"x\":478,\"y\":267},{\"x\":481,\"y\":271},{\"x\":484,\"y\":277},{\"x\":486,\"y\":281},{\"x\":492,\"y\":286},{\"x\":496,\"y\":292},{\"x\":501,\"y\":296},{\"x\":507,\"y\":300},{\"x\":513,\"y\":304},{\"x\":519,\"y\":308},{\"x\":525,\"y\":312},{\"x\":530,\"y\":315},{\"x\":534,\"y\":319},{\"x\":535,\"y\":320},{\"x\":536,\"y\":321},{\"x\":537,\"y\":321},{\"x\":537,\"y\":319},{\"x\":538,\"y\":314},{\"x\":540,\"y\":308},{\"x\":543,\"y\":300},{\"x\":546,\"y\":289},{\"x\":549,\"y\":280},{\"x\":551,\"y\":271},{\"x\":555,\"y\":262},{\"x\":558,\"y\":253},{\"x\":561,\"y\":244},{\"x\":564,\"y\":234},{\"x\":565,\"y\":225},{\"x\":568,\"y\":216},{\"x\":570,\"y\":207},{\"x\":571,\"y\":202},{\"x\":572,\"y\":197},{\"x\":573,\"y\":193},{\"x\":574,\"y\":191},{\"x\":574,\"y\":187},{\"x\":575,\"y\":185},{\"x\":576,\"y\":183},{\"x\":576,\"y\":182},{\"x\":576,\"y\":181},{\"x\":576,\"y\":180}],\"lineWidth\":3,\"lineColor\":0}";
                List<PaintInfo> paintInfos = new ArrayList<>();
                PaintInfo info = new PaintInfo(date, 1);
                paintInfos.add(info);
                // A one-element list is built because drawPaintInfos takes a batch of strokes.
                palette.drawPaintInfos(paintInfos);
            }
        }, 3000);

    }

    @Override
    public void onClick(View view) {

    }

    /**
     * 播放器
     **/
    private void replayNextWindow() {
        // With no actions only an error is logged; replayer is not called and the handler keeps
        // ticking.
        if (replayActions.isEmpty()) {
            Logger.logError("actions is empty");
        } else if (replayIndex < replayActions.size()) {
            List<ReplayAction> actionList = new ArrayList<>();
            int start = replayTime;
            int end = replayTime + 500;
            Logger.logError("s is " + start + ",end is " + end);
            // Example: replayTime 1000, actions at 900, 1200, 1500 and 1600, replayIndex 0; the
            // window is 1000 to 1500, 900 is skipped, 1200 and 1500 are collected, replayIndex
            // becomes 3, and 1600 ends the scan.
            for (int i = replayIndex; i < replayActions.size(); i++) {
                // An action past the window's end stops the scan; with time-ordered actions every
                // later one is past it too.
                if (end < replayActions.get(i).getTime()) {
                    Logger.logError("end low this ");
                    break;
                }
                // Actions earlier than the window start are not collected; once a later action is
                // taken, replayIndex moves past them and they are never played.
                if (replayActions.get(i).getTime() >= start) {
                    actionList.add(replayActions.get(i));
                    // This points past the last action taken, so the next window's scan starts
                    // after that action.
                    replayIndex = i + 1;
                }
            }
            // The batch is empty when no action falls in this window; replayer is still called
            // with it.
            replayer.replayActions(actionList);
        } else {
            // After the last action the handler keeps ticking, and each tick only logs this
            // message.
            Logger.logError("replay finished");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (replayHandler != null) {
            // Clearing all callbacks and messages stops both the replay ticks and the pending 3000
            // ms draw before the field is set to null.
            replayHandler.removeCallbacksAndMessages(null);
            replayHandler = null;
        }
    }
}
