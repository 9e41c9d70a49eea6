/*
 * Replays a recorded sequence of drawing actions onto a palette, a zoomable background image and a
 * container of positioned text labels. handleAction dispatches on each action's string. Actions
 * for the page in currentPage update the views at once. Actions for other pages only update the
 * per-page maps (imageUrls, textTags, operations) or the palette, and "change_page" later reads
 * those maps to rebuild the screen. Coordinates carried by actions are turned into view pixels
 * through palette.toViewX/toViewY whenever a palette is present.
 */
package com.evtenia.dingdinglaoshi.test;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.ImageViewTarget;
import com.velmenex.imagesharelib.ImageLoader;
import com.evtenia.dingdinglaoshi.R;
import com.evtenia.dingdinglaoshi.bean.CoachImageOperation;
import com.evtenia.dingdinglaoshi.bean.PaintInfo;
import com.evtenia.dingdinglaoshi.bean.ReplayAction;
import com.evtenia.dingdinglaoshi.bean.TextTagInfo;
import com.evtenia.dingdinglaoshi.network.ApiUrls;
import com.evtenia.dingdinglaoshi.view.JustifyTextView;
import com.evtenia.dingdinglaoshi.view.MyPalette;
import com.evtenia.dingdinglaoshi.view.TouchImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReplayController {
    private Context context;
    private MyPalette palette;
    private FrameLayout container;
    private TouchImageView touchImageView;
    private ImageView imageView;

    private Map<Integer,String> imageUrls = new HashMap<>();
    private Map<Integer,List<TextTagInfo>> textTags = new HashMap<>();
    private Map<Integer,CoachImageOperation> operations = new HashMap<>();

    private int currentPage;

    /**
     * Reached from "revert_paint" actions, which pass the numeric paint id as a string; does
     * nothing when no palette is set.
     */
    public void revertPaint(String paint_id){
        if(palette != null){
            palette.revertPaint(paint_id);
        }
    }

    /**
     * 获取图片
     */
    public void loadImage(String url,final CoachImageOperation operation){
        // A null operation is replaced with a fresh one, so setImageBitamp always receives a
        // non-null transform.
        final CoachImageOperation finalOperation = operation == null ? new CoachImageOperation():operation;
        // The URL goes through ApiUrls.decodeUrl before loading. Glide's target is bound to
        // imageView, but setResource is overridden so the bitmap and its transform go to
        // touchImageView instead.
        ImageLoader.getInstance().getRequestManager(context).load(ApiUrls.decodeUrl(url)).asBitmap().into(new ImageViewTarget<Bitmap>(imageView) {
            @Override
            protected void setResource(Bitmap bitmap) {
                touchImageView.setImageBitamp(bitmap, finalOperation);
            }
        });
    }

    public void clearImage(){
        // Used by "change_page" when no image URL has been stored for the new page.
        touchImageView.reset();
    }

    /**
     * 切换页面
     */
    public void showPage(int page_id){
        // Unlike the other palette calls in this class, this one has no null guard, so palette
        // must be set before a "change_page" action is replayed.
        palette.setCurPage(page_id);
    }

    /**
     * Wipes both the strokes of the palette's current page and every text label in the container.
     */
    public void clearPage(){
        if(palette != null){
            palette.clearCurrentPage();
        }
        clearTextTags();
    }

    /**
     * Clears only the palette strokes of the given page and leaves the container alone, because
     * that page's labels are not on screen.
     */
    public void clearPaint(int page){
        if(palette != null){
            palette.clearPage(page);
        }
    }

    public void clearTextTags(){
        if(container != null){
            container.removeAllViews();
        }
    }

    public void addTextTag(TextTagInfo textTagInfo){
        if(textTagInfo != null && container != null){
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins place the label's top-left corner. Without a palette the raw coordinates are
            // used as pixels. The int cast truncates, so an x of 120.7 gives leftMargin 120.
            if(palette == null){
                layoutParams.leftMargin = (int)textTagInfo.getX();
                layoutParams.topMargin = (int)textTagInfo.getY();
            }else{
                layoutParams.leftMargin = (int)palette.toViewX(textTagInfo.getX());
                layoutParams.topMargin = (int)palette.toViewY(textTagInfo.getY());
            }
            container.addView(createTextView(textTagInfo),layoutParams);
        }
    }

    public void addTextTags(List<TextTagInfo> textTagInfos){
        if(textTagInfos != null && !textTagInfos.isEmpty()){
            for(TextTagInfo textTagInfo:textTagInfos){
                addTextTag(textTagInfo);
            }
        }
    }

    private TextView createTextView(TextTagInfo textTagInfo){
        TextView mUserText = new JustifyTextView(context);
        mUserText.setText(textTagInfo.getText());
        mUserText.setTextColor(context.getResources().getColor(R.color.black));
        // The font size is scaled with the same horizontal factor as x, plus 5%. If toViewX(20)
        // returns 40, the size is 42px. A size of 0 or less, or a missing palette, keeps the
        // view's default size.
        if(textTagInfo.getSize() > 0 && palette != null){
            mUserText.setTextSize(TypedValue.COMPLEX_UNIT_PX,palette.toViewX(textTagInfo.getSize()) * 1.05f);
        }
        return mUserText;
    }

    public double convertX(float x){
        // Returns the input unchanged when there is no palette; "relocate_image" uses this for its
        // translation.
        return palette == null?x:palette.toViewX(x);
    }

    public double convertY(float y){
        return palette == null?y:palette.toViewY(y);
    }

    /**
     * Actions are applied strictly in list order, and the order matters: a "new_text" for a page
     * shows immediately only if a "change_page" to that page came before it. A null or empty list
     * does nothing.
     */
    public void replayActions(List<ReplayAction> actions){
        if(actions != null && !actions.isEmpty()){
            for(int i=0;i<actions.size();i++){
                ReplayAction action = actions.get(i);
                handleAction(action);
            }
        }
    }

    /**
     * Every branch reads the page from the action itself. Action strings that match no branch are
     * ignored.
     */
    public void handleAction(ReplayAction action){
        int page = action.getPage_id();
        if(TextUtils.equals("new_paint",action.getAction())){//新的画笔
            // The single paint is wrapped in a list because addPaints takes a list.
            List<PaintInfo> paintInfos = new ArrayList<>();
            PaintInfo paintInfo = new PaintInfo(action.getPaint(),action.getPaint_id());
            paintInfos.add(paintInfo);
            palette.addPaints(paintInfos);
        }else if(TextUtils.equals("change_page",action.getAction())){//切换页面
            // currentPage is set first because every later action compares its page against it.
            currentPage = page;
            showPage(page);

            //加载图片
            if(imageUrls.get(page) != null){
                // The page's stored transform is passed in through setOperation on a new object.
                // It may be null if no "relocate_image" has yet been replayed for this page.
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(operations.get(page));
                loadImage(imageUrls.get(page),operation);
            }else{
                clearImage();
            }

            //加载文本
            clearTextTags();
            addTextTags(textTags.get(page));
        }else if(TextUtils.equals("revert_paint",action.getAction())){//撤回画笔
            revertPaint(action.getPaint_id()+"");
        }else if(TextUtils.equals("new_image",action.getAction())){//新的图片
            // The URL is stored even for a page that is not current, so a later "change_page" can
            // load it. A second "new_image" for the same page replaces the first.
            imageUrls.put(page,action.getImgurl());
            if(currentPage == page){//当前区域
                CoachImageOperation operation = new CoachImageOperation();
                operation.setOperation(operations.get(page));
                loadImage(action.getImgurl(),operation);
            }
        }else if(TextUtils.equals("clean_page",action.getAction())){//清除页面
            // The page's text entries are dropped whatever the page. For the current page, the
            // palette page and the on-screen labels are cleared; for other pages, only the palette
            // strokes are.
            textTags.remove(page);
            if(currentPage == page){
                clearPage();
            }else{
                clearPaint(page);
            }
        }else if(TextUtils.equals("new_text",action.getAction())){//新的文本
            // The list is created on the first text of a page and kept in textTags for later
            // "change_page" replays.
            List<TextTagInfo> textTagInfos = textTags.get(page);
            if(textTagInfos == null){
                textTagInfos = new ArrayList<>();
                textTags.put(page,textTagInfos);
            }
            TextTagInfo textTagInfo = new TextTagInfo();
            textTagInfo.setDrawing_id(action.getDrawing_id());
            textTagInfo.setPage_id(page);
            textTagInfo.setX(action.getX());
            textTagInfo.setY(action.getY());
            textTagInfo.setText(action.getText());
            textTagInfo.setSize(action.getSize());
            textTagInfos.add(textTagInfo);
            // Text for another page is only stored here; it appears when that page is switched to.
            if(currentPage == page){
                addTextTag(textTagInfo);
            }
        }else if(TextUtils.equals("relocate_image",action.getAction())){
            // Java's remainder keeps the sign: 450 becomes 90, and -90 stays -90.
            int degree = action.getDegree() % 360;
            // The translation is converted to view pixels at the time of the action, while the
            // scale is stored as given.
            double x = convertX((float)action.getTranslateX());
            double y = convertY((float)action.getTranslateY());
            double scale = action.getScale();
            // The page's operation is created on first use and then changed in place, so a later
            // "change_page" picks up the latest transform.
            CoachImageOperation operation = operations.get(page);
            if(operation == null){
                operation = new CoachImageOperation();
                operations.put(page,operation);
            }
            operation.setDegree(degree);
            operation.setTranslateX(x);
            operation.setTranslateY(y);
            operation.setScale(scale);
            // The image is reloaded with the new transform only when this page is showing and has
            // a known URL. Otherwise the transform just waits in operations.
            if(currentPage == page){
                //加载图片
                if(imageUrls.get(page) != null){
                    loadImage(imageUrls.get(page),operation);
                }
            }
        }
    }
}
