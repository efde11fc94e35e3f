/*
 * Builds a custom alert dialog from an inflated layout through a chained setup: construct, call
 * setMessage and the button setters as needed, then showDialog. The setters make views visible,
 * and showDialog reads that visibility to size the buttons before it creates and shows an
 * AlertDialog from the stored builder. Button clicks run the caller's listener and then close that
 * AlertDialog. showDialog clears the builder, so setCancelable must come before it, and dismiss
 * clears the layout, so no setter works after dismissal.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valneria.mobile_phone.lamembers.R;
import com.valneria.mobile_phone.lamembers.activity.FragmentBackgroundActivity;
import com.valneria.mobile_phone.lamembers.listener.ClickListener;
import com.valneria.mobile_phone.lamembers.support.AccessibilityHelper;
import com.valneria.mobile_phone.lamembers.support.Logger;

import java.util.ArrayList;

/**
 * ダイアログクラス
 *
 */
public class CustomDialog extends DialogFragment{
    // メンバ変数
    private final Activity activity;                    // Activityクラス
    /**
     * Holds the layout inflated in the constructor; every setter and showDialog look up their
     * views in it, and dismiss sets it to null.
     */
    @SuppressLint("InflateParams")
    private View contentView;                           // ダイアログのレイアウト
    /**
     * Set to null at the end of showDialog, so it only accepts settings before the dialog is
     * shown.
     */
    private AlertDialog.Builder builder;                // ダイアログセットアップクラス
    /**
     * Stays null until showDialog runs on an activity that is not destroyed, and goes back to null
     * in dismiss.
     */
    private AlertDialog dialog;                         // ダイアログクラス
    /**
     * Assigned in setPositiveButton at the same time as the click handler that calls it.
     */
    private ClickListener positiveListener;             // リスナークラス
    private ClickListener negativeListener;             // リスナークラス

    /**
     * コンストラクタ
     */
    public CustomDialog(Activity activity){
        Logger.logInfo("CustomDialogFragment execution");
        this.activity = activity;

        // 新しく画面のレイアウトを定義する
        contentView = activity.getLayoutInflater().inflate(R.layout.fragment_custom_dialog, null);

        // レイアウトを設定したダイアログのビルダーを生成する
        builder = new AlertDialog.Builder(activity).setView(contentView);
    }

    // Negativeボタン押下時の処理
    private void onNegativeClicked(View view){
        // The listener runs before the dialog closes, so it can still reach the dialog's views.
        negativeListener.onClick(view);
        // The dialog is null if the activity was already destroyed when showDialog ran, or if
        // dismiss has already run.
        if (dialog != null){
            dialog.dismiss();
        }
    }

    // Positiveボタン押下時の処理
    private void onPositiveClicked(View view){
        positiveListener.onClick(view);
        if (dialog != null){
            dialog.dismiss();
        }
    }

    /**
     * Closes the AlertDialog this class created rather than a dialog owned by the fragment.
     */
    @Override
    public void dismiss(){
        Logger.logInfo("dismiss execution");
        // Skips closing the window when the activity is already destroyed, but the references
        // below are cleared in every case.
        if(!this.activity.isDestroyed()){
            if(dialog != null){
                dialog.dismiss();
            }
        }
        dialog = null;
        contentView = null;
    }

    // メッセージ設定
    public CustomDialog setMessage(int message) { // ダイアログに表示する本文
        Logger.logInfo("setMessage execution");

        // Message情報を表示
        ScrollView dialogMessageContainer = contentView.findViewById(R.id.dialogMessageContainer);
        // The container and the text are made visible only when a message is set.
        dialogMessageContainer.setVisibility(View.VISIBLE);
        TextView dialogMessage = contentView.findViewById(R.id.dialogMessage);
        dialogMessage.setVisibility(View.VISIBLE);
        dialogMessage.setText(message);

        // 読み上げ用の説明を設定
        dialogMessage.setContentDescription(activity.getApplicationContext().getString(message));

        // A pre-draw callback runs after layout, when getLineCount returns the wrapped line count.
        // It fixes the height at (text size + top padding + bottom padding) × (lines + 1). For
        // example, 40px text with 10px padding on each side over 3 lines gives 60 × 4 = 240px.
        dialogMessage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // 行の大きさを取得
                        int lineCount = dialogMessage.getLineCount();

                        // textViewに表示されるテキストのサイズ（テキストサイズ＋パディング）を求める
                        // 1行＋textViewが占める行
                        float height = (dialogMessage.getTextSize() + dialogMessage.getPaddingTop()
                         + dialogMessage.getPaddingBottom()) * (lineCount + 1);

                        // ViewTreeObserverインスタンスの参照を取得し、レイアウトリスナーを破棄
                        dialogMessage.getViewTreeObserver().removeOnPreDrawListener(this);

                        // 縦にスクロールできないようにする（TextViewのパディングも考慮して計算）
                        dialogMessage.setHeight((int)height);
                        // Returning true lets the current draw pass go ahead with the new height.
                        return true;
                    }
        });

        return this;
    }

    // Negativeボタン設定
    public CustomDialog setNegativeButton(int text, ClickListener negativeListener) {
        Logger.logInfo("setNegativeButton execution");
        // ボタンのテキストを表示
        Button dialogNegativeButton = contentView.findViewById(R.id.dialogNegativeButton);
        // showDialog counts this visibility when it decides the button widths.
        dialogNegativeButton.setVisibility(View.VISIBLE);
        dialogNegativeButton.setText(text);
        // TalkBack（バックグラウンド対応）
        dialogNegativeButton.setContentDescription(
                activity.getApplicationContext().getString(R.string.tts_button,
                        activity.getApplicationContext().getString(text)));

        // Negativeボタンクリック時の処理
        this.negativeListener = negativeListener;
        // The handler is attached only here, so a button never set up has no click action.
        dialogNegativeButton.setOnClickListener(this::onNegativeClicked);

        return this;
    }

    // Positiveボタン設定
    public CustomDialog setPositiveButton(int text, ClickListener positiveListener) {
        Logger.logInfo("setPositiveButton execution");
        // ボタンのテキストを表示
        Button dialogPositiveButton = contentView.findViewById(R.id.dialogPositiveButton);
        dialogPositiveButton.setVisibility(View.VISIBLE);
        dialogPositiveButton.setText(text);

        // TalkBack（バックグラウンド対応）
        dialogPositiveButton.setContentDescription(
                activity.getApplicationContext().getString(R.string.tts_button,
                        activity.getApplicationContext().getString(text)));


        // Positiveボタンクリック時の処理
        this.positiveListener = positiveListener;
        dialogPositiveButton.setOnClickListener(this::onPositiveClicked);

        return this;
    }

    // ダイアログ表示処理
    public CustomDialog showDialog(){
        Logger.logInfo("show execution");

        // ボタン幅調整
        ArrayList<Button> buttons = new ArrayList<>();
        Button dialogPositiveButton = contentView.findViewById(R.id.dialogPositiveButton);
        Button dialogNegativeButton = contentView.findViewById(R.id.dialogNegativeButton);
        if(dialogPositiveButton.getVisibility() == View.VISIBLE){
            buttons.add(dialogPositiveButton);
        }
        if(dialogNegativeButton.getVisibility() == View.VISIBLE){
            buttons.add(dialogNegativeButton);
        }

        // 表示されているボタン数に応じて幅を設定
        if(!buttons.isEmpty()){
            // Two visible buttons get 4.5 each, which sums to the same 9 that a single button
            // gets.
            float weight = 4.5f;
            if(buttons.size() == 1){
                weight = 9f;
            }

            for(Button button: buttons){
                // The cast requires the buttons' parent to be a LinearLayout, and the weight is
                // changed in place before the dialog is created.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
                params.weight = weight; // widthの設定

                if(buttons.size() == 2){
                    // Two buttons share the row, so their text shrinks to 11sp.
                    button.setTextSize(11);
                }
            }
        }

        // ダイアログ表示
        if(!this.activity.isDestroyed()){
            // The dialog is created and shown only while the activity is alive; otherwise the
            // dialog field stays null.
            dialog = builder.create();
            dialog.show();
        }

        // The builder is cleared even when no dialog was shown, so showDialog cannot be called a
        // second time.
        builder = null;

        // 画面配置時の読み上げ（バックグラウンド対応）
        AccessibilityHelper helper = new AccessibilityHelper();
        // Announces the dialog to TalkBack and also stores the same text for
        // FragmentBackgroundActivity.
        helper.announceForAccessibility(activity,
                activity.getApplicationContext().getString(R.string.tts_screen_configuration_dialog));
        FragmentBackgroundActivity.setAccessibilityText(
                activity.getApplicationContext().getString(R.string.tts_screen_configuration_dialog));
        return this;
    }

    @Override
    public void setCancelable(boolean flag){
        Logger.logInfo("setCancelable execution");
        // The setting goes to the builder, so this call must come before showDialog clears it.
        builder.setCancelable(flag);
    }
}
