/*
 * Base fragment whose subclasses keep their one dialog in a shared field, which is dismissed and
 * cleared whenever the fragment's view is destroyed.
 */
package com.valneria.mobile_phone.lamembers.dialog;

import androidx.fragment.app.Fragment;

/**
 * ダイアログを保持するフラグメントの基底クラス。
 * <ul>
 *   <li>{@link #onDestroyView} でダイアログを確実にクリーンアップ</li>
 * </ul>
 */
public class BaseFragment extends Fragment {

    /** サブクラスのライフサイクルで生成されたダイアログ。共通の破棄ロジックで使用される */
    protected CustomDialog dialog = null;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
            // Nulling the field lets subclasses test for a live dialog.
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
