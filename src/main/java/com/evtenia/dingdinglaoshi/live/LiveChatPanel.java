/*
 * Binds the views of a live-session screen found under a supplied root view and forwards the
 * user's taps, finished strokes and sent text to a ChatEventListener. The host pushes state back
 * through the public methods: message lists, strokes, text tags, images, page changes and
 * start/stop of the timer. A drawing palette, a layer of absolutely positioned text tags and a
 * zoomable image share the screen, and tag positions and sizes go through the palette's
 * toViewX/toViewY so they follow its scale. Scale changes and visible-height changes post a
 * palette rescale 200 ms later on one shared Handler, and release must run at teardown to drop
 * pending posts and the layout listener.
 */
package com.evtenia.dingdinglaoshi.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.adapter.LiveDiscussAdapter;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.LiveChatInfo;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.PathInfo;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.callback.ChatEventListener;
import com.evtenia.dingdinglaoshi.callback.PathCallback;
import com.evtenia.dingdinglaoshi.emoji.EmojiUtils;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.utils.Logger;
import com.evtenia.dingdinglaoshi.utils.ToastUtils;
import com.evtenia.dingdinglaoshi.view.EmoticonPickerView;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.OneToOneScaleRelativeLayout;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.List;

/**
 * 直播聊天窗口
 */
public class LiveChatPanel implements View.OnClickListener, AvChatRoomUi, EmoticonPickerView.EmoticonSelectedListener {

    /**
     * Used for the input-method service, resources, image loading and emoticon replacement.
     */
    private Context context;
    private View rootView;
    /**
     * Created on the constructing thread; every delayed palette task goes through it, and release
     * empties its queue and drops the reference.
     */
    private Handler handler = new Handler();
    private ChatEventListener listener;
    private TextView nameView, closeView, sendView;
    private Chronometer durationTimer;//直播时长
    private View topBar, bottomBar, paletteRoot;
    private View discussLayout;//讨论区域
    private ImageView penButton, discussButton, micButton, retractButton;
    private ImageView imageView, emojiButton;
    private EditText editText;
    private FrameLayout textContainer;
    private MyPalette palette;
    private TouchImageView touchImageView;
    private RecyclerView recyclerView;
    private LiveDiscussAdapter adapter;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private EmoticonPickerView emoticonPicker;
    /**
     * Starts at 0, so the first global layout that reports a non-zero visible height already
     * triggers a rescale.
     */
    private int lastUsableHeight;//上次记录的可见区域高度，变化时重新布局画板

    /**
     * initViews runs at once, so rootView must already contain every id looked up there, and
     * listener is later called without null checks.
     */
    public LiveChatPanel(Context context, View rootView, ChatEventListener listener) {
        this.context = context;
        this.rootView = rootView;
        this.listener = listener;
        initViews();
    }

    /**
     * 初始化页面元素
     */
    private void initViews() {
        // Each scale change posts a palette rescale 200 ms later and then tells the listener, the
        // same pair of steps that onLayoutChanged schedules.
        final OneToOneScaleRelativeLayout scaleLayout = (OneToOneScaleRelativeLayout) rootView.findViewById(R.id.scale_view);
        scaleLayout.setListener(new OneToOneScaleRelativeLayout.OnScaleListener() {
            @Override
            public void onScaleChanged() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (palette != null) {
                            palette.refreshScale();
                            listener.onPaletteScaled();
                        }
                    }
                }, 200);
            }
        });

        // Kept in a field so release can unregister this same instance.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                LiveChatPanel.this.onLayoutChanged();
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        nameView = (TextView) rootView.findViewById(R.id.tv_name);
        closeView = (TextView) rootView.findViewById(R.id.tv_close);
        durationTimer = (Chronometer) rootView.findViewById(R.id.tv_duration);
        sendView = (TextView) rootView.findViewById(R.id.tv_send);
        textContainer = (FrameLayout) rootView.findViewById(R.id.fl_text_container);
        touchImageView = (TouchImageView) rootView.findViewById(R.id.touch_image_view);
        editText = (EditText) rootView.findViewById(R.id.edit);
        topBar = rootView.findViewById(R.id.rl_top);
        bottomBar = rootView.findViewById(R.id.rl_bottom);
        paletteRoot = rootView.findViewById(R.id.palette_root);
        discussLayout = rootView.findViewById(R.id.ll_discuss);
        penButton = (ImageView) rootView.findViewById(R.id.iv_pen);
        micButton = (ImageView) rootView.findViewById(R.id.iv_mic);
        retractButton = (ImageView) rootView.findViewById(R.id.iv_retract);
        imageView = (ImageView) rootView.findViewById(R.id.img);
        discussButton = (ImageView) rootView.findViewById(R.id.iv_discuss);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emoticonPicker = (EmoticonPickerView) rootView.findViewById(R.id.emoticonPickerView);
        emojiButton = (ImageView) rootView.findViewById(R.id.emoji);
        palette = (MyPalette) rootView.findViewById(R.id.mypalette);
        // A finished stroke reaches the listener as the palette's string, unchanged.
        palette.setOnFinishDrawingListener(new MyPalette.FinishDrawingListener() {
            @Override
            public void onFinishDrawing(String path) {
                listener.onPathDrawn(path);
            }
        });
        closeView.setOnClickListener(this);
        penButton.setOnClickListener(this);
        micButton.setOnClickListener(this);
        retractButton.setOnClickListener(this);
        sendView.setOnClickListener(this);
        discussButton.setOnClickListener(this);
        emojiButton.setOnClickListener(this);
        // Drawing starts off with the pen unselected; setDrawEnabled later changes both together
        // so they stay in step.
        penButton.setSelected(false);
        palette.setCanDraw(false);
        // Tapping the palette brings back the bars hidden by hideBottomBar and dismisses the
        // keyboard.
        palette.setTapListener(new MyPalette.OnPaletteTapListener() {
            @Override
            public void onTap() {
                showBottomBar();
                hideKeyboard();
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // On touch-down the emoticon picker closes; returning false lets the EditText still handle
        // the touch (focus, cursor, keyboard).
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    LiveChatPanel.this.hideEmoticonPicker();
                }
                return false;
            }
        });
        // Limits the input to 30 characters: the text is saved before each edit and restored if
        // the edit makes it too long.
        editText.addTextChangedListener(new TextWatcher() {

            // Filled in onTextChanged with the start and length of the new text, then passed to
            // EmojiUtils.replaceEmoticons in afterTextChanged.
            private int changeStart;
            private int changeCount;

            private int selectionStart;
            private String previousText;
            // Set just before setText(previousText), so the callbacks fired by that nested setText
            // neither overwrite the saved text nor check the length again.
            private boolean reverting = false;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                changeStart = start;
                changeCount = count;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The text is saved only outside a revert, so previousText always holds the last
                // accepted text and selectionStart holds where the edit began.
                if (!reverting) {
                    previousText = editText.getText().toString();
                    selectionStart = start;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (changeCount < 0) {
                    EmojiUtils.replaceEmoticons(context, s, changeStart, changeCount);
                    reverting = false;
                    return;
                }
                // Fast path: 30 raw chars or fewer is accepted without measuring. Only longer text
                // is measured with EmojiUtils.getTextLength, and that measure decides.
                if (s.length() <= 30) {
                    EmojiUtils.replaceEmoticons(context, s, changeStart, changeCount);
                    reverting = false;
                    return;
                } else if (reverting) {
                    reverting = false;
                    EmojiUtils.replaceEmoticons(context, s, changeStart, changeCount);
                    return;
                }
                int length = EmojiUtils.getTextLength(context, s);
                if (length > 30) {
                    // Example: the box measures 28 and 5 chars are pasted at the end, giving 33.
                    // The flag is set, the pre-paste text is restored, the cursor goes back to
                    // where the paste began, and the toast is shown.
                    reverting = true;
                    editText.setText(previousText);
                    editText.setSelection(selectionStart);
                    ToastUtils.showToast("最多30个字符");
                } else {
                    reverting = false;
                    EmojiUtils.replaceEmoticons(context, s, changeStart, changeCount);
                }
            }
        });
    }

    /**
     * Runs on every global layout but acts only when the visible window height changed, such as
     * when the soft keyboard opens or closes. Other relayouts are ignored.
     */
    private void onLayoutChanged() {
        if (rootView != null) {
            int usableHeightNode = getUsableHeight();
            if (usableHeightNode != lastUsableHeight) {
                lastUsableHeight = usableHeightNode;
                // The relayout runs 200 ms later, after the current layout pass, and
                // listener.onPaletteScaled follows it.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.logError("onGlobalLayout");
                        if (palette != null) {
                            palette.refreshScale();
                            listener.onPaletteScaled();
                        }
                    }
                }, 200);
            }
        }
    }

    /**
     * Height of the window's visible display frame, which shrinks when the soft keyboard or system
     * bars cover it. Returns 0 when there is no root view.
     */
    private int getUsableHeight() {
        if (rootView == null) {
            return 0;
        } else {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            return r.bottom - r.top;
        }
    }

    /**
     * 初始化讨论列表
     */
    public void setMessages(List<LiveChatInfo> messages) {
        // Builds a new adapter on each call. refreshMessages only notifies that adapter and passes
        // no new list.
        if (recyclerView != null) {
            adapter = new LiveDiscussAdapter(context, messages);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * 当讨论列表更新时，更新列表
     */
    public void refreshMessages() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置标题
     */
    public void setTitle(String title) {
        if (nameView != null) {
            nameView.setText(title);
        }
    }

    /**
     * Close, pen, mic and retract only notify the listener. The pen and mic selected state is set
     * back by the host through setDrawEnabled and setVoiceSelected.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_close://关闭
                listener.onCloseClick();
                break;
            case R.id.iv_pen:
                listener.onPenClick();
                break;
            case R.id.iv_mic:
                listener.onMicClick();
                break;
            case R.id.iv_retract:
                listener.onRetractClick();
                break;
            case R.id.tv_send://发送
                // Blank or whitespace-only input is not sent, but the box is still cleared and the
                // picker and keyboard are still closed.
                String text = editText.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    listener.onSendText(text);
                }
                editText.setText("");
                hideEmoticonPicker();
                hideKeyboard();
                break;
            case R.id.iv_discuss://打开关闭讨论列表
                toggleDiscussList();
                break;
            case R.id.emoji://打开发送表情
                toggleEmoticonPicker();
                break;
        }
    }

    /**
     * 切换表情版面
     */
    private void toggleEmoticonPicker() {
        // INVISIBLE counts as showing; only GONE counts as hidden.
        if (emoticonPicker != null && emoticonPicker.getVisibility() != View.GONE) {
            hideEmoticonPicker();
        } else {
            showEmoticonPicker();
        }
    }

    /**
     * 隐藏表情版面
     */
    private void hideEmoticonPicker() {
        if (emoticonPicker != null) {
            emoticonPicker.setVisibility(View.GONE);
        }
    }

    /**
     * 显示表情版面
     */
    private void showEmoticonPicker() {
        // The keyboard is hidden first so the picker takes its place. hideKeyboard clears focus,
        // so focus is requested again to keep a cursor for onEmojiSelected inserts.
        hideKeyboard();
        editText.requestFocus();
        emoticonPicker.setVisibility(View.VISIBLE);
        emoticonPicker.show(this);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        editText.clearFocus();
    }

    /**
     * 打开关闭讨论列表
     */
    private void toggleDiscussList() {
        // The icon swaps with the list's visibility.
        if (recyclerView.getVisibility() == View.VISIBLE) {
            discussButton.setImageResource(R.mipmap.icon_pack_up);
            recyclerView.setVisibility(View.GONE);
        } else {
            discussButton.setImageResource(R.mipmap.icon_deploy);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 开始启动计时器
     */
    public void onSwitchedToAudience() {
        // The base is set to now, so the display counts from this call, and calling it again
        // restarts from zero.
        durationTimer.setBase(SystemClock.elapsedRealtime());
        durationTimer.start();
    }

    /**
     * 关闭计时器
     */
    public void onLeaveRoom() {
        durationTimer.stop();
    }

    /**
     * 设置画板点
     */
    public void setPaintInfo(PathInfo pathInfo, int paintId, String strokeJson) {
        if (palette != null) {
            palette.setPaintId(pathInfo, paintId, strokeJson);
        }
    }

    /**
     * 初始化画板
     */
    public void showPaints(List<PaintInfo> paintInfos, int curPage) {
        if (palette != null) {
            palette.addPaints(paintInfos, true, curPage);
        }
    }

    /**
     * 删除画板
     */
    public void removePaint(String paint_id) {
        if (palette != null) {
            palette.revertPaint(paint_id);
        }
    }

    /**
     * 加载图片
     */
    public void loadImage(String url, final CoachImageOperation imageOperation) {
        // The URL goes through ApiUrls.decodeUrl and loads as a bitmap. setResource is overridden,
        // so the bitmap goes with imageOperation to touchImageView instead of being set on
        // imageView.
        ImageLoader.getInstance().getRequestManager(context)
                .load(ApiUrls.decodeUrl(url))
                .asBitmap()
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    protected void setResource(Bitmap image) {
                        Logger.logError("加载图片成功");
                        touchImageView.setImageBitamp(image, imageOperation);
                    }
                });
    }

    /**
     * 将图片复原
     */
    public void resetImage() {
        touchImageView.reset();
    }

    /**
     * 条件满足时将图片去加载
     */
    public void loadImageIfReady(String url, CoachImageOperation imageOperation) {
        // Loads only when touchImageView reports it is not empty; otherwise the call does nothing.
        if (!touchImageView.isEmpty()) {
            loadImage(url, imageOperation);
        }
    }

    public void setCurrentPage(int page_id) {
        palette.setCurPage(page_id);
    }

    /**
     * 释放资源
     */
    public void release() {
        // Drops all pending delayed rescale and redraw tasks so none of them runs after teardown.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (layoutListener != null) {
            if (rootView != null) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    /**
     * 设置是否允许画笔绘画
     */
    public void setDrawEnabled(boolean enable) {
        if (palette != null) {
            palette.setCanDraw(enable);
        }
        if (penButton != null) {
            penButton.setSelected(enable);
        }
    }

    /**
     * 设置语音是否选中
     */
    public void setVoiceSelected(boolean selected) {
        if (micButton != null) {
            micButton.setSelected(selected);
        }
    }

    public void onRoomError() {
        listener.onRoomError();
    }

    /**
     * 显示底部菜单
     */
    public void showBottomBar() {
        // The three bars show and hide together, but only bottomBar is checked, so they are
        // expected to share one visibility.
        if (bottomBar.getVisibility() != View.VISIBLE) {
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);
            discussLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏底部菜单
     */
    public void hideBottomBar() {
        if (bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            discussLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 清空画板
     */
    public void clearPalette() {
        if (palette != null) {
            palette.clearAll();
        }
        // Text tags live in their own container, so clearing the palette also empties that
        // container.
        clearTextTags();
    }

    /**
     * 设置当前页
     */
    public void gotoPage(int page) {
        if (palette != null) {
            palette.setCurPage(page);
        }
    }

    /**
     * 清除文字标签
     */
    public void clearTextTags() {
        if (textContainer != null) {
            textContainer.removeAllViews();
        }
    }

    /**
     * 设置文字标签
     */
    public void addTextTag(TextTagInfo textTagInfo) {
        if (textTagInfo != null && textContainer != null) {
            // A tag is placed by margins inside the FrameLayout. If the palette maps x=100 to
            // 50.7, the cast truncates and leftMargin becomes 50. Without a palette the raw
            // coordinates are used.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (palette == null) {
                params.leftMargin = (int) textTagInfo.getX();
                params.topMargin = (int) textTagInfo.getY();
            } else {
                params.leftMargin = (int) palette.toViewX(textTagInfo.getX());
                params.topMargin = (int) palette.toViewY(textTagInfo.getY());
            }
            TextView textView = createTextTagView(textTagInfo);
            textContainer.addView(textView, params);
        }
    }

    /**
     * 增加文字标签
     */
    public void addTextTags(List<TextTagInfo> textTagInfos) {
        // A null or empty list does nothing; tags are added one at a time in list order.
        if (textTagInfos != null && !textTagInfos.isEmpty()) {
            for (TextTagInfo textTagInfo : textTagInfos) {
                addTextTag(textTagInfo);
            }
        }
    }

    /**
     * 创建文本标签
     */
    private TextView createTextTagView(TextTagInfo textTagInfo) {
        // The text size goes through the palette's x mapping and is set in pixels, so tag text
        // scales with the board. A size of 0 or less keeps the default text size.
        TextView textView = new JustifyTextView(context);
        textView.setText(textTagInfo.getText());
        textView.setTextColor(context.getResources().getColor(R.color.black));
        if (textTagInfo.getSize() > 0 && palette != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, palette.toViewX(textTagInfo.getSize()));
        }
        Logger.logError("size is " + palette.toViewX(textTagInfo.getSize()));
        Logger.logError("info size is " + textTagInfo.getSize());

        return textView;
    }

    /**
     * 选择表情后响应
     *
     * @param category 表情类型
     * @param emoject  选择的表情
     */

    @Override
    public void onStickerSelected(String category, String emoject) {

    }

    @Override
    public void onEmojiSelected(String text) {
        Editable mEditable = editText.getText();

        // The picker's delete entry is turned into a simulated key-down of the delete key, so it
        // behaves like a backspace at the cursor.
        if (text.equals("/DEL")) {
            editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        } else {

            // A selection of -1, meaning no cursor, is clamped to 0, so the text goes at the
            // start. With selection 3..5 the two selected chars are replaced by the emoji text.
            int start = editText.getSelectionStart();
            int end = editText.getSelectionEnd();
            start = (start < 0 ? 0 : start);
            end = (end < 0 ? 0 : end);
            mEditable.replace(start, end, text);
        }
    }

    /**
     * 坐标之间相互转换
     */
    public double convertX(float x) {
        // Without a palette the value is returned unchanged, only widened to double.
        return palette == null ? (double) x : palette.toViewX(x);
    }

    /**
     * 坐标之间相互转换
     */
    public double convertY(float y) {
        return palette == null ? (double) y : palette.toViewY(y);
    }

    /**
     * 延迟重新绘制画板
     */
    public void redrawPalette() {
        // Posted on the shared handler 200 ms later, so release cancels it if teardown comes
        // first.
        if (palette != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    palette.redraw();
                }
            }, 200);

        }
    }
}
