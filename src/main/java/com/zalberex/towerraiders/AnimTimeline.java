package com.zalberex.towerraiders;

import com.zalberex.towerraiders.render.SGAnimSprite;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Shared event list for a sprite animation. Each playback is a pooled Instance with its own
 * position and cursor, so one timeline can drive many sprites.
 */
public class AnimTimeline {
    public class EventComparator implements Comparator<Event> {
        @Override
        public int compare(Event object1, Event object2) {
            return Float.compare(object1.mTime, object2.mTime);
        }
    }
    /**
     * Constructing an Event registers it on the enclosing timeline and marks the sorted array
     * stale; there is no separate add call.
     */
    public abstract class Event {
        protected float mTime;

        public Event(float time) {
            mTime = time;
            mEvents.add(this);
            AnimTimeline.this.mDirtyEvents = true;
        }

        protected abstract void Fire(SGAnimSprite.Instance animInstance);
    }
    /**
     * Up to 20 destroyed instances are kept for reuse; any beyond that are not kept.
     */
    private static final int MAX_POOL_SIZE = 20;

    int mRepeat;
    LinkedList<Event> mEvents = new LinkedList<Event>();
    protected float mDuration;
    boolean mDirtyEvents = false;
    Event[] mEventArray;
    protected Instance[] mFreePool = new Instance[MAX_POOL_SIZE];

    public class Instance extends Tickable {
        public float mTimeScale;
        protected float mTimelineTime;
        public boolean mDone;
        /**
         * Index of the last event at or before the play position; -1 means before the first event.
         */
        int mCursor;
        SGAnimSprite.Instance mAnimInstance;

        protected Instance(SGAnimSprite.Instance animInstance) {
            renew(animInstance);
        }

        /**
         * Detaches before pooling so a pooled instance never keeps ticking. If all slots are full,
         * the instance is simply not kept.
         */
        public void destroy() {
            Detach();
            // Add to free pool
            for (int i = 0; i < MAX_POOL_SIZE; ++i) {
                if (AnimTimeline.this.mFreePool[i] == null) {
                    AnimTimeline.this.mFreePool[i] = this;
                    break;
                }
            }
        }
        void renew(SGAnimSprite.Instance animInstance) {
            mAnimInstance = animInstance;
            mTimelineTime = 0f;
            mDone = false;
            mTimeScale = 1.0f;
            mCursor = -1;
        }
        public void setPlayPosition(float time) {
            mTimelineTime = time;
            mCursor = -1;
        }
        public float getPlayPosition() {
            return mTimelineTime;
        }
        public void setTimeScale(float timescale) {
            mTimeScale = timescale;
        }
        public float getTimeScale() {
            return mTimeScale;
        }
        public void pause() {
            Detach();
        }
        public void play(Tickable parent) {
            // With no built event array, or an empty one, the instance finishes at once without
            // attaching.
            if ((mEventArray == null) || (mEventArray.length < 1)) {
                mDone = true;
                return;
            }
            // Attaching only when detached keeps repeated play calls from attaching twice.
            if (mParent == null) {
                Attach(parent);
            }
        }

        // Position the cursor on the current timeline event, if possible (return true if
        // at the end of the timeline)
        protected boolean positionCursorOnTimeline() {
            // Positions us on "mark", or returns if at end
            if (mCursor < 0) {
                // Any negative cursor restarts the search at index 0.
                mCursor = -1;
            }
            Event cursorEvent;
            // Stops at the first event at or after the play position and steps back one, so the
            // caller's next increment lands on it. Events at 0.5, 1.0, 2.0 with position 0.8 leave
            // the cursor at 0.
            while (true) {
                mCursor++;
                if (mCursor >= AnimTimeline.this.mEventArray.length) {
                    return true;
                }
                cursorEvent = AnimTimeline.this.mEventArray[mCursor];
                if (cursorEvent.mTime >= mTimelineTime) {
                    break;
                }
            }
            if (mCursor > 0) {
                mCursor--;
            } else {
                mCursor = -1;
            }
            return false;
        }
        /**
         * Fires, in time order, every event strictly before position + elapsedTime; an event
         * exactly at that bound waits for the next tick. Returns true once the last event has
         * fired.
         */
        protected boolean scanTimeline(float elapsedTime) {
            if (mCursor < 0) {
                mCursor = -1;
            }
            Event cursorEvent;
            while (true) {
                mCursor++;
                if (mCursor >= AnimTimeline.this.mEventArray.length) {
                    return true;
                }
                cursorEvent = AnimTimeline.this.mEventArray[mCursor];
                if (cursorEvent.mTime >= mTimelineTime + elapsedTime) {
                    break;
                } else {
                    cursorEvent.Fire(mAnimInstance);
                }
            }
            if (mCursor > 0) {
                mCursor--;
            } else {
                mCursor = -1;
            }
            // If not at end, scan for an Event in the range, if found consume %, then repeat
            return false;
        }
        /**
         * The time scale multiplies each step. A zero or negative scale leaves nothing to consume,
         * so nothing advances or fires.
         */
        @Override
        protected void Tick(float elapsedTime) {
            // run timeline from current->+time, if found stop playing, otherwise increment
            // time.
            // If got to end of timeline, trigger events remaining without dt increment,
            // setup for repeat if required and repeat
            float timeLeftToConsume = elapsedTime * mTimeScale;
            // Timeline "curPos" starts at 0
            // Find the timeline delta. If 0, don't process timeline.
            while (timeLeftToConsume > 0) {
                // If timeline pos at an event position
                if (positionCursorOnTimeline()) {
                    // If not looping, increment curPos and stop (set state to STOPPED)
                    if (AnimTimeline.this.mRepeat == 0) {
                        // Consume all of timeLeftToConsume before, stopping
                        mTimelineTime += timeLeftToConsume;
                        // Pausing detaches the instance so Tick stops; isDone stays true until
                        // renew.
                        mDone = true;
                        pause();
                        break;
                    } else {
                        // Consume only what is needed to reach the end of the timeline as
                        // that is where we repeat from.
                        float maxTimeLeftToConsume = AnimTimeline.this.mDuration - mTimelineTime;
                        // When looping, a step that passes mDuration is split. With duration 2,
                        // position 1.5 and a step of 1.0, 0.5 is used, time rewinds to 0 and the
                        // other 0.5 carries into the next pass.
                        if (timeLeftToConsume > maxTimeLeftToConsume) {
                            // Reduce timeLeftToConsume to remainder after filling timeline
                            timeLeftToConsume -= maxTimeLeftToConsume;
                            // Reset time and repeat
                            mCursor = -1;
                            mTimelineTime = 0;
                        } else {
                            // Fill the rest of the timeline
                            mTimelineTime += timeLeftToConsume;
                            // Exit loop since timeLeftToConsume is now 0
                            break;
                        }
                    }
                } else {
                    // Scan timeline range for Events
                    if (scanTimeline(timeLeftToConsume)) {
                        // If looping, consume %, reset timeline and loop (setting mCursor to listen index 0)
                        if (AnimTimeline.this.mRepeat != 0) {
                            // Consume only what is needed to reach the end of the timeline as
                            // that is where we repeat from.
                            float maxTimeLeftToConsume = AnimTimeline.this.mDuration - mTimelineTime;
                            if (timeLeftToConsume <= maxTimeLeftToConsume) {
                                // The step ends before the duration, so only the time advances
                                mTimelineTime += timeLeftToConsume;
                                break;
                            }
                            // Reduce timeLeftToConsume to remainder after filling timeline
                            timeLeftToConsume -= maxTimeLeftToConsume;
                            // Reset time and cursor and repeat
                            mTimelineTime = 0;
                            // Rewinding the cursor lets the next pass fire events from the start
                            // again.
                            mCursor = -1;
                        } else {
                            // If not looping, reset to end of timeline (purely cosmetic), set state to STOPPED
                            mTimelineTime += timeLeftToConsume;
                            mDone = true;
                            pause();
                            break;
                        }
                    } else {
                        // No event found in range, skip ahead
                        mTimelineTime += timeLeftToConsume;
                        // Exit loop since timeLeftToConsume is now 0
                        break;
                    }
                }
            }
        }
        public boolean isDone() {
            return mDone;
        }
    }

    /**
     * Rebuilds the sorted array only after events were added. Instances read it through the
     * timeline, so a rebuild also changes what running instances index.
     */
    public Instance getNewInstance(SGAnimSprite.Instance animInstance) {
        if (mDirtyEvents) {
            Collections.sort(mEvents, new EventComparator());
            mDirtyEvents = false;
            mEventArray = new Event[mEvents.size()];
            mEvents.toArray(mEventArray);
        }
        Instance instance = null;
        // Takes the first pooled instance and clears its slot so it cannot be handed out twice.
        for (int i = 0; i < MAX_POOL_SIZE; ++i) {
            if (mFreePool[i] != null) {
                instance = mFreePool[i];
                mFreePool[i] = null;
                instance.renew(animInstance);
                break;
            }
        }
        if (instance == null) {
            instance = new Instance(animInstance);
        }
        return instance;
    }
    public void setDuration(float duration) {
        mDuration = duration;
    }
    public int getEventCount() {
        return mEvents.size();
    }
    /**
     * 0 plays once and stops; any nonzero value makes Tick wrap to the start instead of stopping.
     */
    public void setLooping(int repeats) {
        this.mRepeat = repeats;
    }
}
