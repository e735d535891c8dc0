package com.lorrimex.colorfulnails.jigsaw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridLayout;

import com.lorrimex.colorfulnails.jigsaw.Jigsaw;

import java.util.Random;

/**
 * The board: a square grid of tiles cut from the picture. A tapped tile swaps with the one tapped
 * before it; once every piece is back in its square the game is over.
 */
public class PuzzleView extends GridLayout implements View.OnClickListener {

    /**
     * The board is 3 by 3, so 9 tiles.
     */
    private static final int SIZE = 3;

    private final TileView[] tiles = new TileView[SIZE * SIZE];
    private TileView.PuzzleCallBack callback;
    private TileView selected;
    private boolean over = false;

    public PuzzleView(Context context) {
        super(context);
        setColumnCount(SIZE);
    }

    public void setPuzzleCallBack(TileView.PuzzleCallBack callback) {
        this.callback = callback;
    }

    // Cuts the picture into the tiles; false when there is no picture or no room for the board.
    public boolean init(int width, int height, Bitmap bitmap) {
        // Below SIZE pixels a tile would be 0 pixels wide, and cutting it would throw.
        if (bitmap == null || width < SIZE || height < SIZE)
            return false;
        // With 100 by 100, tiles are 33 by 33 and the picture is scaled to 99 by 99, so no piece
        // is cut short.
        int w = width / SIZE, h = height / SIZE;
        Bitmap board = Bitmap.createScaledBitmap(bitmap, w * SIZE, h * SIZE, true);
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new TileView(getContext());
            // Tile i takes column i % SIZE and row i / SIZE, and i is its home; i = 5 gives column
            // 2, row 1.
            tiles[i].show(Bitmap.createBitmap(board, i % SIZE * w, i / SIZE * h, w, h), i);
            tiles[i].setOnClickListener(this);
            addView(tiles[i], w, h);
        }
        return true;
    }

    // Shuffles the pieces; any order can be solved by swaps, and a solved one is shuffled again.
    public void randomDisrupt() {
        Random random = new Random();
        do {
            // Each position swaps with a random one at or before it, so every order is equally
            // likely.
            for (int i = tiles.length - 1; i > 0; i--)
                swap(tiles[i], tiles[random.nextInt(i + 1)]);
        } while (isSolved());
    }

    /**
     * Solved means every tile shows the piece whose home is its own index.
     */
    private boolean isSolved() {
        for (int i = 0; i < tiles.length; i++)
            if (tiles[i].home != i)
                return false;
        return true;
    }

    /**
     * Only the piece and its home move; the views stay put, so tile i keeps its grid square.
     */
    private void swap(TileView a, TileView b) {
        Bitmap piece = a.piece;
        int home = a.home;
        a.show(b.piece, b.home);
        b.show(piece, home);
    }

    @Override
    public void onClick(View v) {
        if (over)
            return;
        TileView tile = (TileView) v;
        // The first tap only selects and dims the tile; tapping the same tile again deselects it
        // with no move.
        if (selected == null) {
            selected = tile;
            tile.setAlpha(0.5f);
            return;
        }
        selected.setAlpha(1f);
        if (selected != tile) {
            swap(selected, tile);
            Jigsaw.move_sound();
        }
        selected = null;
        // Checked after every second tap; once solved, over ignores all later taps.
        if (isSolved()) {
            over = true;
            // setPuzzleCallBack must have been called before the board can be solved.
            callback.gameOverCallBack();
        }
    }
}
