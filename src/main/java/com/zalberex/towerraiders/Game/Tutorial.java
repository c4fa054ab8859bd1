/*
 * Runs a scripted tutorial as a series of numbered steps, each pairing a message string, a text
 * colour and a completion condition. On each Tick, once the previous step is marked complete, the
 * next step starts: its message goes to the game UI's message block, and then the step either
 * counts down a timer or polls for a player action. Player actions arrive through trigger, which
 * raises a shared high-water mark or ends kill steps directly. Load and Store save the step
 * counters, so a reloaded game repeats the step that was unfinished.
 */
package com.zalberex.towerraiders.Game;

import com.zalberex.towerraiders.Persistant;
import com.zalberex.towerraiders.R;
import com.zalberex.towerraiders.Tickable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Steps through the tutorial messages, waiting on timers or player actions.
 */
public class Tutorial extends Tickable implements Persistant 
{
    //! game state
    GameState mState;
    /**
     * Highest step number, set by createSteps to the last key it inserted (28 with the current
     * steps); steps are numbered from 1, not 0.
     */
    int mMaxStep;

    /**
     * Per-step tables keyed by step number: the string resource to show, the colour for the
     * message, and the ACTION_ value that ends the step. Every step number must be present in all
     * three, because each lookup is unboxed straight to an int.
     */
    HashMap<Integer, Integer> mStepText;
    HashMap<Integer, Integer> mStepColor;
    HashMap<Integer, Integer> mStepAction;

    /**
     * Red is used only for the input-wait steps 3, 7, 8 and 9 and blue for all other steps;
     * waitStep_tick also switches the message to blue once the awaited action has happened.
     */
    final int blue = 0xFF91C1FF;
    final int red = 0xFFFFC191;
    
    /**
     * The numeric order matters: waitStep_tick treats a wait step as satisfied when mMaxTrigger is
     * at or above its action value, so reordering these values changes which triggers unlock which
     * steps.
     */
    public static final int ACTION_TIMER = 0;
    public static final int ACTION_WAIT_FOR_MOVEMENT = 1;
    public static final int ACTION_WAIT_SELECTION = 2;
    public static final int ACTION_WAIT_BUILD_MENU = 3;
    public static final int ACTION_WAIT_BUILD = 4;
    public static final int ACTION_WAIT_STATUS = 5;
    public static final int ACTION_WAIT_DAMAGE_ENEMY = 6;
    public static final int ACTION_WAIT_DAMAGE_SHIELDS = 7;
    public static final int ACTION_WAIT_KILL_ENEMY = 8;

    //! index of the step currently shown
    int mStepInProgress;
    /**
     * Number of the last finished step; whenever it equals mStepInProgress, the next Tick starts
     * step mStepInProgress + 1.
     */
    int mStepCompleted;

    /**
     * Seconds left in the current countdown: 6 for a timed step, or 1 after a wait step's action
     * has happened.
     */
    float mTimer;
    /**
     * Action of the current step; a satisfied wait step rewrites it to ACTION_TIMER, so Tick then
     * runs the countdown instead of polling.
     */
    int mAction;
    /**
     * Highest non-kill value ever passed to trigger; it is never lowered, so an action done early
     * also satisfies any later wait with an equal or smaller value.
     */
    int mMaxTrigger;
    
    /**
     * Builds the steps and attaches to the tickable root
     * @param state
     */
    public Tutorial(GameState state)
    {
        // createSteps must run before the first Tick, because Tick reads mMaxStep and the step
        // tables.
        createSteps();
        
        mState = state;
        // Both counters at 0 mean nothing is in progress, so the first Tick begins step 1.
        mStepInProgress = 0;
        mStepCompleted = 0;
        mTimer = 0.0f;
        mAction = ACTION_TIMER;
        mMaxTrigger = 0;

        // mState must already be assigned here, because Attach is given its tickable root.
        Attach(mState.mTickableRoot);
    }

    @Override
    public boolean Load(DataInputStream dis) 
    {
        boolean everythingOkay = true;
        
        try
        {
            // Fields are read in exactly the order Store writes them, so any change must be made
            // in both methods.
            mStepInProgress = dis.readInt();
            mStepCompleted = dis.readInt();
            mTimer = dis.readFloat();
            mAction = dis.readInt();
            mMaxTrigger = dis.readInt();

            // Example: saved with step 9 in progress and 8 completed, both counters become 8, and
            // the next Tick restarts step 9 with a fresh timer and message; mMaxTrigger is kept,
            // so earlier player actions still count.
            Attach(mState.mTickableRoot);

            // restart the step that was not yet completed
            mStepInProgress = mStepCompleted;
        }
        catch (IOException exception)
        {
            // Fields read before the failure keep their new values and the rest keep their old
            // ones; the caller only sees false.
            everythingOkay = false;
        }
        
        return everythingOkay;
    }

    @Override
    public boolean Store(DataOutputStream dos) 
    {
        boolean everythingOkay = true;
        
        try
        {
            dos.writeInt(mStepInProgress);
            dos.writeInt(mStepCompleted);
            dos.writeFloat(mTimer);
            dos.writeInt(mAction);
            dos.writeInt(mMaxTrigger);
        }
        catch (IOException exception)
        {
            everythingOkay = false;
        }
        
        return everythingOkay;
    }
    
    protected void createSteps()
    {
        mStepText = new HashMap<Integer, Integer>();
        mStepColor = new HashMap<Integer, Integer>();
        mStepAction = new HashMap<Integer, Integer>();
        // index is incremented before each insert, so the first step is 1 and the final value
        // becomes mMaxStep.
        int index = 0;

        
        index++;
        mStepText.put(index, R.string.tutorial_1);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_2);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_3);
        mStepColor.put(index, red);
        mStepAction.put(index, ACTION_WAIT_FOR_MOVEMENT);

        index++;
        mStepText.put(index, R.string.tutorial_4);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_5);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_6);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_7);
        mStepColor.put(index, red);
        mStepAction.put(index, ACTION_WAIT_SELECTION);

        index++;
        mStepText.put(index, R.string.tutorial_8);
        mStepColor.put(index, red);
        mStepAction.put(index, ACTION_WAIT_BUILD_MENU);
        
        index++;
        mStepText.put(index, R.string.tutorial_9);
        mStepColor.put(index, red);
        mStepAction.put(index, ACTION_WAIT_BUILD);
        
        index++;
        mStepText.put(index, R.string.tutorial_10);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_11);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_12);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);
        
        index++;
        mStepText.put(index, R.string.tutorial_13);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        // Blank-text wait steps pass 5 seconds instead of 999 to the message block; this step ends
        // once any trigger of value 6 or higher has been recorded.
        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_DAMAGE_ENEMY);

        index++;
        mStepText.put(index, R.string.tutorial_14);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        // Kill steps end only through trigger: mMaxTrigger never records ACTION_WAIT_KILL_ENEMY,
        // so waitStep_tick's comparison cannot pass for them.
        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_KILL_ENEMY);

        index++;
        mStepText.put(index, R.string.tutorial_15);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_KILL_ENEMY);

        index++;
        mStepText.put(index, R.string.tutorial_16);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_17);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_KILL_ENEMY);
        
        index++;
        mStepText.put(index, R.string.tutorial_18);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        // Waits for value 7; a shield-damage trigger received at any earlier point in the tutorial
        // already satisfies it.
        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_DAMAGE_SHIELDS);

        index++;
        mStepText.put(index, R.string.tutorial_19);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_20);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.tutorial_21);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        index++;
        mStepText.put(index, R.string.label_blank);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_WAIT_KILL_ENEMY);
        
        index++;
        mStepText.put(index, R.string.tutorial_22);
        mStepColor.put(index, blue);
        mStepAction.put(index, ACTION_TIMER);

        mMaxStep = index;
    }

    /**
     * Advances the tutorial; detaches once all steps are done.
     * @param delay
     */
    @Override
    protected void Tick(float delay) 
    {
        if (mStepCompleted == mStepInProgress)
        {
            // start new step
            mStepInProgress++;
            // After step 28 completes, the counter reaches 29 and the tutorial detaches before any
            // table lookup, since the tables have no entry 29.
            if (mStepInProgress > mMaxStep)
            {
                Detach();
                return;
            }

            mAction = mStepAction.get(mStepInProgress);
            if (mAction == ACTION_TIMER)
                timedStep_start();
            else
                waitStep_start();
        }

        // The new step's first countdown or poll runs in the same Tick that started it, so a wait
        // whose action already happened switches to the 1-second timer at once.
        if (mAction == ACTION_TIMER)
            timedStep_tick(delay);
        else
            waitStep_tick();
    }
    
    protected void timedStep_start()
    {
        // Each timed step lasts 6 seconds of accumulated delay; the same value is passed to
        // setMessage as its second argument.
        mTimer = 6.0f;

        if (mState.mGameUI.mMessageBlock != null)
        {
            mState.mGameUI.mMessageBlock.setColor(mStepColor.get(mStepInProgress));
            mState.mGameUI.mMessageBlock.setMessage(4, mTimer, mStepText.get(mStepInProgress));
        }
    }

    protected void waitStep_start()
    {
        if (mState.mGameUI.mMessageBlock != null)
        {
            mState.mGameUI.mMessageBlock.setColor(mStepColor.get(mStepInProgress));
            int message = mStepText.get(mStepInProgress);
            // A blank message gets 5.0 in the slot where the timed step passes its 6-second timer,
            // and any other message gets 999.0.
            mState.mGameUI.mMessageBlock.setMessage(4, message == R.string.label_blank ? 5.0f : 999.0f, message);
        }
    }
    
    protected void timedStep_tick(float delay)
    {
        // Example: at 60 frames per second (delay about 0.0167), a 6-second step completes after
        // about 360 ticks. One increment is enough, because the next Tick starts a new step and
        // resets mTimer.
        mTimer -= delay;
        if (mTimer <= 0.0f)
            mStepCompleted++;
        
    }

    protected void waitStep_tick()
    {
        // once the awaited action has happened, finish the step on a short timer
        if (mMaxTrigger >= mAction)
        {
            // The step then ends after 1 second through timedStep_tick.
            mTimer = 1.0f;
            // Only the colour changes here; no new message is set, and the step ends when the
            // 1-second countdown reaches zero.
            mState.mGameUI.mMessageBlock.setColor(blue);
            mAction = ACTION_TIMER;
        }
    }

    public void trigger(int condition)
    {
        // one action can satisfy several conditions, so just track the max
        if (condition != ACTION_WAIT_KILL_ENEMY && condition > mMaxTrigger)
            mMaxTrigger = condition;
        
        // Completion is assigned rather than incremented, so several kill triggers in one frame
        // still finish only the current step.
        if (mAction == ACTION_WAIT_KILL_ENEMY && condition == mAction)
            mStepCompleted = mStepInProgress;
    }
}
