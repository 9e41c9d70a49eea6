/*
 * Plays one audio URL at a time through a GSYVideoPlayer IPlayerManager and tracks a status code
 * that decides which public calls may act. playUrl and play go to startPlay, then playImpl, then
 * preparePlayer. preparePlayer rebuilds the engine, attaches listeners and prepares it
 * asynchronously, and playback begins only in the prepared callback. If the system player reports
 * an error, playerType switches to the EXO player and the same URL is played again. The callbacks
 * and the public methods share status, url and player, and callers hear events through the four
 * listener interfaces.
 */
package com.evtenia.dingdinglaoshi.utils;

import android.os.Message;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.shuyu.gsyvideoplayer.model.GSYModel;
import com.shuyu.gsyvideoplayer.player.IPlayerManager;
import com.shuyu.gsyvideoplayer.player.SystemPlayerManager;
import com.evtenia.dingdinglaoshi.MyApplication;

import tv.danmaku.ijk.media.exo2.Exo2PlayerManager;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayUtils {
  private static MediaPlayUtils instance = null;
  private String url = "";
  // 0 空闲, 1 播放中, 2 暂停, -1 出错
  private int status = 0;
  // 0 系统播放器, 1 EXO播放器
  private int playerType = 0;

  private IPlayerManager player;


  /**
   * playerType is still 0 here, so a new instance starts with the system player, and preparePlayer
   * replaces it on the first play.
   */
  public MediaPlayUtils() {

    if (playerType == 0) {
      player = new SystemPlayerManager();
    } else
      player = new Exo2PlayerManager();
  }

  public synchronized static MediaPlayUtils getInstance() {
    if (instance == null) {
      instance = new MediaPlayUtils();

    }
    return instance;
  }

  private void playImpl(boolean isEarpiece, int seek) {
    // An empty URL returns without error, so startPlay still sets status to 1.
    if (!TextUtils.isEmpty(url)) {
      try {
        preparePlayer();
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
        Logger.logVerbose("MediaPlayUtils", "[MediaPlayUtils - play ] playImp : fail, exception = " + e.getMessage());
        // Rethrown so that the catch in startPlay can make its second attempt.
        throw new RuntimeException(e);
      }
    }

  }


  private void preparePlayer() {
    if (player != null) {
      // The previous engine is released first, so each play gets a fresh player of the current
      // playerType.
      player.release();
      player = null;
    }
    if (playerType == 0) {
      player = new SystemPlayerManager();
    } else
      player = new Exo2PlayerManager();
    GSYModel gsyModel = new GSYModel(url, null, false, 1, false, null, null);
    Message msg = Message.obtain();
    msg.obj = gsyModel;
    player.initVideoPlayer(MyApplication.appContext, msg, null, null);
    IMediaPlayer mediaPlayer = player.getMediaPlayer();
    onPreparing();// 准备工作
    onPrepareFinished();// 完成工作
    mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(IMediaPlayer mp) {
        // Going back to idle lets the next playUrl take the full startPlay path again.
        status = 0;
        if (completionListener != null) {
          completionListener.onCompletion();
        }


      }
    });
    mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(IMediaPlayer mp) {
        // Sound starts only here, after the asynchronous prepare has finished, even though
        // startPlay has already set status to 1.
        player.start();
        if (preparedListener != null) {
          preparedListener.onPrepared();
        }

      }
    });
    mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
      @Override
      public void onSeekComplete(IMediaPlayer mp) {
        if (seekCompleteListener != null) {
          seekCompleteListener.onSeekComplete();
        }

      }
    });
    mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(IMediaPlayer mp, int what, int extra) {
        // The first failure on the system player sets playerType to 1 and resets status so that
        // playUrl rebuilds with EXO. playerType stays 1 for later plays, and errorListener is told
        // only when EXO fails.
        if (playerType == 0) {           //如果系统播放失败 重新用EXO播放器播放
          playerType = 1;
          status = 0;
          playUrl(url);
        } else {
          if (errorListener != null) {
            errorListener.onError();
          }
          Logger.logError("OnError what is " + what + ",extra is " + extra);
        }
        return false;
      }
    });
    mediaPlayer.prepareAsync();
  }

  /**
   * Acts only when idle (status 0), so playing, paused or error (-1) are refused. If playImpl
   * throws, it retries once with isEarpiece true, and it returns true when either attempt
   * completes without an exception.
   */
  private boolean startPlay(String path, boolean isEarpiece, int seek) {

    boolean ret = false;
    if (status != 0) {
      Logger.logError("MediaPlayUtils", "[MediaPlayUtils - play ] startPlay error status:" + status);
    } else {
      url = path;
      try {
        playImpl(isEarpiece, seek);

        status = 1;
        ret = true;
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
        try {
          playImpl(true, seek);
          status = 1;
          ret = true;
        } catch (Exception e1) {
          ThrowableExtension.printStackTrace(e1);
          ret = false;
          Logger.logVerbose("MediaPlayUtils", "[MediaPlayUtils - play ] startPlay File[" + url + "] failed");
        }
      }
    }


    return ret;
  }

  public boolean play(String path, boolean isEarpiece) {
    return startPlay(path, isEarpiece, 0);
  }

  public boolean stop() {
    boolean ret = false;
    // If stop throws IllegalStateException, status becomes -1, and pause and startPlay are then
    // refused until release() resets status to 0.
    if (status != 1 && status != 2) {
      Logger.logError("MediaPlayUtils", "[MediaPlayUtils - stop] stop not STATUS_PLAYING or STATUS_PAUSE error status:" + status);
    } else {
      try {


        if (player != null) {
          player.stop();
          player.release();
          player = null;
        }
        status = 0;
        ret = true;
      } catch (IllegalStateException e) {
        ThrowableExtension.printStackTrace(e);
        Logger.logVerbose("MediaPlayUtils", "[MediaPlayUtils - stop]stop File[" + url + "] ErrMsg[" + e.getStackTrace() + "]");
        status = -1;
      }
    }


    return ret;
  }

  /**
   * When status is not 0 and a player exists, the current player resumes and the url argument is
   * ignored, so from paused (2) the same audio continues.
   */
  public void playUrl(String url) {
    if (status == 0) {
      this.url = url;
      startPlay(url, false, 0);
    } else if (player != null) {
      player.start();
      status = 1;
      Logger.logError("replay");
    } else {
      Logger.logError("play start");
      this.url = url;
      startPlay(url, false, 0);

    }

  }

  /**
   * Resets to idle whatever the current status is, including -1.
   */
  public void release() {
    if (player != null) {
      player.stop();
      player.release();
      player = null;
    }
    status = 0;
  }

  public int getCurrentPosition() {
    // Position and duration come from the player, cast to int, and are 0 when no player exists.
    return player != null ? (int) player.getCurrentPosition() : 0;
  }

  public int getDuration() {
    return player != null ? (int) player.getDuration() : 0;
  }

  public void seekTo(int msec) {
    if (player != null) {
      try {
        player.seekTo(msec);
      } catch (Exception e) {
        // Seek failures are only printed, and a successful seek is reported through
        // seekCompleteListener.
        ThrowableExtension.printStackTrace(e);
      }
    }
  }

  public boolean pause() {
    boolean ret = false;
    if (status != 1) {
      Logger.logError("MediaPlayUtils", "[MediaPlayUtils - pause]pause not STATUS_PLAYING error status:" + status);
    } else {
      try {

        player.pause();
        status = 2;
        ret = true;
      } catch (Exception e) {
        ThrowableExtension.printStackTrace(e);
        Logger.logVerbose("MediaPlayUtils", "[MediaPlayUtils - pause] pause File[" + url + "] ErrMsg[" + e.getStackTrace() + "]");
        status = -1;
      }
    }
    return ret;
  }

  /**
   * Reflects status rather than the engine, so it is true as soon as startPlay succeeds, before
   * preparation ends.
   */
  public boolean isPlaying() {
    return status == 1;
  }

  public boolean isPaused() {
    return status == 2;
  }

  // onPrepareFinished会在onPreparing之后被调用,如果需要在播放前做些工作可以在这两个方法里做
  private void onPreparing() {}


  private void onPrepareFinished() {}

  public interface CompletionListener {
    public void onCompletion();
  }

  public interface PreparedListener {
    public void onPrepared();
  }

  public interface SeekCompleteListener {
    public void onSeekComplete();
  }
  public interface ErrorListener {
    public void onError();
  }
  /**
   * One listener of each kind is kept on the shared instance, and each setter replaces the earlier
   * one.
   */
  private CompletionListener completionListener;
  private PreparedListener preparedListener;
  private ErrorListener errorListener;
  private SeekCompleteListener seekCompleteListener;

  public void setCompletionListener(CompletionListener l) {
    completionListener = l;
  }

  public void setPreparedListener(PreparedListener l) {
    preparedListener = l;
  }

  public void setSeekCompleteListener(SeekCompleteListener seekCompleteListener) {
    this.seekCompleteListener = seekCompleteListener;
  }

  public void setErrorListener(ErrorListener errorListener) {
    this.errorListener = errorListener;
  }
}
