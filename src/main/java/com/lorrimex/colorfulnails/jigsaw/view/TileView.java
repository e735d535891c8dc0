package com.lorrimex.colorfulnails.jigsaw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * One square of the board: it shows a piece of the picture and knows the square that piece
 * belongs to.
 */
public class TileView extends ImageView {

    public interface PuzzleCallBack {
        void gameOverCallBack();
    }

    /**
     * Package-visible so PuzzleView can read and swap them.
     */
    Bitmap piece;
    int home;

    public TileView(Context context) {
        super(context);
        // FIT_XY stretches the piece to fill the whole tile.
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * home is the index of the square this piece belongs to; it equals the tile's own index when
     * in place.
     */
    void show(Bitmap piece, int home) {
        this.piece = piece;
        this.home = home;
        setImageBitmap(piece);
    }
}
