package com.valneria.mobile_phone.lamembers.widget;

/**
 *  ウィジェット サイズクラス
 */
public class SizeInfo {
    private int height;
    private int width;

    /**
     * コンストラクタ
     * @param width 幅
     * @param height 高さ
     */
    private SizeInfo(int width, int height){
        this.height = height;
        this.width = width;
    }

    /**
     * サイズオブジェクト生成
     * @param size サイズ種別
     * @return サイズオブジェクト
     */
    public static SizeInfo create(int size){
        // Size 0 gives 750×376; any other value, negatives included, gives 750×591. Width never
        // changes.
        int height = 376;
        int width = 750;
        if (size != 0) {
            height = 591;
        }

        return new SizeInfo(width, height);
    }

    @Override
    public String toString() {
        return "SizeInfo{" +
                "height=" + height +
                ", width=" + width +
                '}';
    }
}
