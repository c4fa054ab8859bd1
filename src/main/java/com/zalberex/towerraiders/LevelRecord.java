/*
 * Keeps one level's play statistics and serializes them in a fixed field order that Store writes
 * and Load reads back. Starting a level counts it as undecided until a win or loss takes it back
 * out.
 */
package com.zalberex.towerraiders;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LevelRecord implements Persistant {
    public static final int CASUAL = 0;
    public static final int TOUGH = 1;
    public static final int HARD = 2;
    public static final int SUICIDE = 3;
    public static final float[] DIFFICULTY_FACTORS = {0.76f, 0.84f, 0.93f, 1.07f};

    public String mLevelName;

    public int mWins;
    public int mLosses;
    public int mNoDecisions;

    public int mBestCrystalsRemaining;
    public int mBestCrystalsDifficulty;

    public int mMaxDifficulty;

    // Difficulty: 0=casual, 1=tough, 2=hard, 3=suicide
    public static float difficultyFactor(int difficulty) {
        // Out-of-range values fall back to the casual factor: difficulty 2 gives 0.93, while 7 or
        // -1 give 0.76.
        float factor = DIFFICULTY_FACTORS[0];
        if ((difficulty > 0) && (difficulty < DIFFICULTY_FACTORS.length))
            factor = DIFFICULTY_FACTORS[difficulty];
        return factor;
    }

    @Override
    public boolean Store(DataOutputStream stream) {
        boolean ok = true;
        // With no level name nothing is written, yet true is still returned.
        if (mLevelName != null) {
        try {
            stream.writeUTF(mLevelName);
            stream.writeInt(mWins);
            stream.writeInt(mLosses);
            stream.writeInt(mNoDecisions);
            stream.writeInt(mBestCrystalsRemaining);
            stream.writeInt(mBestCrystalsDifficulty);
            stream.writeInt(mMaxDifficulty);
        }
        catch (IOException | NullPointerException e) {
            ok = false;
        }
        }
        return ok;
    }

    @Override
    public boolean Load(DataInputStream stream) {
        boolean ok = true;
        try {
        	// Fields must be read in exactly the order Store writes them; a short stream leaves
        	// the earlier fields updated and returns false.
        	mLevelName = stream.readUTF();
            mWins = stream.readInt();
            mLosses = stream.readInt();
            mNoDecisions = stream.readInt();
            mBestCrystalsRemaining = stream.readInt();
            mBestCrystalsDifficulty = stream.readInt();
            mMaxDifficulty = stream.readInt();
        }
        catch (IOException e) {
            ok = false;
        }
        return ok;
    }

    public LevelRecord() {
    }
    public LevelRecord(String name) {
        mLevelName = new String(name);
        mWins = 0;
        mLosses = 0;
        mNoDecisions = 0;
        mBestCrystalsRemaining = 0;
        mBestCrystalsDifficulty = 0;
        mMaxDifficulty = 0;
    }
    public float onStartLevel(int difficulty) {
        // The start counts as undecided until onWinLevel or onLoseLevel takes it back, so an
        // unfinished level stays counted.
        mNoDecisions++;
        return difficultyFactor(difficulty);
    }
    public void onWinLevel(int crystalsRemaining, int difficulty) {
        mWins++;
        mNoDecisions--;
        // A tie replaces the best record, so equal crystals at a later win record that win's
        // difficulty.
        if (crystalsRemaining >= mBestCrystalsRemaining) {
            mBestCrystalsRemaining = crystalsRemaining;
            mBestCrystalsDifficulty = difficulty;
        }
        // Only a win at the current maximum unlocks the next difficulty, stopping at SUICIDE: with
        // maximum 1, a win at 1 makes it 2, while a win at 0 changes nothing.
        if ((difficulty == mMaxDifficulty) && (mMaxDifficulty < SUICIDE))
            mMaxDifficulty++;
    }
    public void onLoseLevel() {
        mLosses++;
        mNoDecisions--;
    }
}
