/*
 * Gives every subclass activity a fixed startup sequence: onCreate registers the activity with
 * ListenerRegistry, sets the layout, fills annotated view fields, then calls the initViews and
 * initData hooks in that order. The layout comes from getLayoutResId when it returns non-zero,
 * otherwise from the class's ClassId annotation. onDestroy removes the registration before the
 * platform teardown runs.
 */
package com.valneria.mobile_phone.lamembers.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.valneria.mobile_phone.lamembers.support.ListenerRegistry;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.annotation.ClassId;
import com.valneria.mobile_phone.lamembers.support.annotation.FieldId;

import java.lang.reflect.Field;

/**
 * 共通ベースActivity<br>
 * ・onCreate→setContentViewを共通化<br>
 * ・リスナー登録を共通化<br>
 * ・onDestroyでリスナー解除を共通化<br>
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * クラスのアノテーションからレイアウトIDを取得し、該当すればsetContentViewする
     */
    private void setLayoutFromAnnotation() {
        int layoutId;
        // An override returning non-zero wins outright; with no override and a ClassId value of
        // zero or below, or no ClassId at all, setContentView is not called here.
        if (getLayoutResId() != 0) {
            layoutId = getLayoutResId();
        } else {
            Class<? extends BaseActivity> cls = getClass();
            if (!cls.isAnnotationPresent(ClassId.class)) {
                return;
            }
            ClassId id = cls.getAnnotation(ClassId.class);
            layoutId = id == null ? 0 : id.value();
            if (layoutId <= 0) {
                return;
            }
        }
        setContentView(layoutId);
    }

    /**
     * アノテーション付きのフィールドに、対応するidのViewをfindViewByIdしてセットする
     */
    private void injectViews() {
        Class<? extends BaseActivity> cls = getClass();
        // getDeclaredFields covers only the runtime class's own fields, so FieldId fields declared
        // in an intermediate superclass are not filled.
        for (Field field : cls.getDeclaredFields()) {
            if (!field.isAnnotationPresent(FieldId.class)) {
                continue;
            }
            FieldId fieldId = field.getAnnotation(FieldId.class);
            int id = fieldId == null ? 0 : fieldId.value();
            if (id <= 0) {
                continue;
            }
            // Lets private fields be written; a failed write is only logged and the field keeps
            // its prior value.
            field.setAccessible(true);
            try {
                field.set(this, findViewById(id));
            } catch (IllegalAccessException e) {
                Logger.logInfo("viewInject:" + e.getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListenerRegistry.addListener(this); // 自身を登録
        setLayoutFromAnnotation();          // クラスアノテーションに対応したレイアウトをセットする
        injectViews();                      // 自身のフィールドに宣言されたidが対応するViewを注入する
        // Both hooks run after injection, so injected fields are already set inside them; initData
        // also receives the launching intent.
        initViews();
        initData(savedInstanceState, getIntent());
    }

    /**
     * レイアウトIDを返す<br>
     * 0以外を返した場合はクラスアノテーションより優先される
     *
     * @return レイアウトID
     */
    protected int getLayoutResId() {
        return 0;
    }

    protected void initViews() {
    }

    /**
     * レイアウト設定とView注入処理の後のコールバック 処理しないなら実装不要
     *
     * @param savedInstanceState            savedInstanceState
     * @param intent                        intent
     */
    protected void initData(Bundle savedInstanceState, Intent intent) {
    }

    @Override
    protected void onDestroy() {
        ListenerRegistry.removeListener(this);
        super.onDestroy();
    }
}
