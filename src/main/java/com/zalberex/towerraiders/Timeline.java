package com.zalberex.towerraiders;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Shared list of timed events. Each Instance plays it back with its own cursor, play position and
 * time scale, but all instances read the one sorted mEventArray and the one mRepeat.
 */
public class Timeline
{
	public abstract class Event
	{
		protected float mTime;

		abstract protected void Fire();

		/**
		 * Building an event registers it with this timeline. It also marks the sorted array stale,
		 * so the array is rebuilt only on the next getNewInstance call.
		 */
		public Event(float time)
		{
			mTime = time;
			mEvents.add(this);
			mDirtyEvents = true;
		}

	}

	protected float mDuration;

	LinkedList<Event> mEvents = new LinkedList<Timeline.Event>();
	boolean mDirtyEvents = false;
	Event[] mEventArray;
	int mRepeat;

	// Store all free instances in a pool.
	private final static int MAX_POOL_SIZE = 20;
	protected Instance[] mFreePool = new Instance[MAX_POOL_SIZE];

	public Instance getNewInstance()
	{
		if (mDirtyEvents)
		{
			// Instances walk mEventArray by index, so it must be in ascending time order before
			// any instance plays.
			Collections.sort(mEvents, new EventComparator());
			mDirtyEvents = false;
			mEventArray = new Event[mEvents.size()];
			mEvents.toArray(mEventArray);
		}

		Instance instance;

		// Check if one is available.
		for (int i = 0; i < MAX_POOL_SIZE; ++i)
		{
			if (mFreePool[i] != null)
			{
				instance = mFreePool[i];
				mFreePool[i] = null;

				// Reset the state before returning this object.
				instance.renew();
				return instance;
			}
		}

		// Not found. Must allocate a new one.
		instance = new Instance();
		return instance;
	}

	public class EventComparator implements Comparator<Event>
	{
		@Override
		public int compare(Event object1, Event object2)
		{
			return Float.compare(object1.mTime, object2.mTime);
		}
	}

	public void setDuration(float duration)
	{
		mDuration = duration;
	}

	public int getEventCount()
	{
		return mEvents.size();
	}

	public void setLooping(int repeats)
	{
		// Tick only tests mRepeat for zero. Any nonzero value wraps playback back to time 0 at the
		// end.
		mRepeat = repeats;
	}

	/**
	 * One playback of the timeline. mCursor is the index of the last event consumed, and -1 means
	 * none yet.
	 */
	public class Instance extends Tickable
	{
		protected float mTimelineTime;
		int mCursor;
		public boolean mDone;
		public float mTimeScale;

		protected Instance()
		{
			renew();
		}

		public void destroy()
		{
			Detach();

			// Add this instance back into the free pool.
			for (int i = 0; i < MAX_POOL_SIZE; ++i)
			{
				if (mFreePool[i] == null)
				{
					mFreePool[i] = this;
					break;
				}
			}
		}

		// Reset this state of this object for someone to eat^H^H^H^H^H reuse.
		void renew()
		{
			mTimelineTime = 0.0f;
			mDone = false;
			mTimeScale = 1.0f;
			mCursor = -1;
		}

		public void setPlayPosition(float time)
		{
			mTimelineTime = time;
			// Resetting the cursor makes the next Tick re-seek from the new time, so the events
			// skipped over are never fired.
			mCursor = -1;
		}

		public float getPlayPosition()
		{
			return mTimelineTime;
		}

		public void setTimeScale(float timescale)
		{
			mTimeScale = timescale;
		}

		public float getTimeScale()
		{
			return mTimeScale;
		}

		public void pause()
		{
			Detach();
		}

		public void play(Tickable parent)
		{
			// With no events, or before getNewInstance has built the array, the instance is only
			// marked done and is never attached.
			if ((mEventArray == null) || (mEventArray.length < 1))
				mDone = true;
			else
			{
				if (mParent == null)
					Attach(parent);
			}
		}

		// Scan the timeline skipping over the "current" time forward to the next event in the
		// timeline.
		// Returns true if the cursor ran past the last event.
		protected boolean positionCursorOnTimeline()
		{

			// Example: with events at 1, 2 and 3 and time 2.5, the cursor stops at index 1, so the
			// event at 3 fires next. At time 2 exactly it stops at index 0, so the event at 2
			// still fires.
			if (mCursor < 0)
				mCursor = -1;

			while (true)
			{
				mCursor++;
				if (mCursor >= mEventArray.length)
					return true;

				Event cursorEvent = mEventArray[mCursor];
				if (cursorEvent.mTime < mTimelineTime)
					continue;

				// It must be greater than or equal to.
				// Move one back so this event is considered next, or -1 if it is the first one.
				if (mCursor > 0)
					mCursor--;
				else
					mCursor = -1;
				return false;
			}
		}

		// Effectively play out elapsedTime on the timeline, firing all events.
		// Return true if it hits the end.
		protected boolean scanTimeline(float elapsedTime)
		{
			if (mCursor < 0)
				mCursor = -1;

			while (true)
			{
				mCursor++;
				if (mCursor >= mEventArray.length)
					return true;

				Event cursorEvent = mEventArray[mCursor];
				// The comparison is strict. Example: at time 1 with a step of 0.5, an event at 1.5
				// waits for a later tick.
				if (cursorEvent.mTime < mTimelineTime + elapsedTime)
				{
					cursorEvent.Fire();
					continue;
				}

				// It must be greater than or equal to.
				// Don't consider this event.
				mCursor--;
				return false;
			}
		}

		@Override
		protected void Tick(float elapsedTime)
		{
			// Apply the timeScale.
			elapsedTime = elapsedTime * mTimeScale;
			float maxTimeLeftToConsume;

			// Treat elapsed time as unbounded.
			// That means keep consuming it across duration boundries.
			// Process all events up to elapsedTime.
			while (elapsedTime > 0.0f)
			{
				if (positionCursorOnTimeline())
				{
					if (mRepeat == 0)
					{
						mTimelineTime += elapsedTime;
						mDone = true;
						pause();
					}
					else
					{
						// Example: with duration 10, time 9, 3 elapsed and repeat set, 1 is
						// consumed and playback restarts at 0 with 2 left.
						maxTimeLeftToConsume = mDuration - mTimelineTime;
						// It's bigger than or equal to the bounds. Ooops.
						if (elapsedTime > maxTimeLeftToConsume)
						{
							elapsedTime -= maxTimeLeftToConsume;
							mCursor = -1;
							mTimelineTime = 0.0f;
							continue; // Safe because mCursor has been reset.
						}
						mTimelineTime += elapsedTime;
					}
					break;
				}

				if (scanTimeline(elapsedTime))
				{
					if (mRepeat != 0)
					{
						maxTimeLeftToConsume = mDuration - mTimelineTime;
						// The rest of the duration is charged after the last event fires. A step
						// that ends before the duration only advances the time.
						if (elapsedTime > maxTimeLeftToConsume)
						{
							elapsedTime -= maxTimeLeftToConsume;
							mTimelineTime = 0.0f;
							mCursor = -1;
							continue; // Safe because mCursor has been reset.
						}
						mTimelineTime += elapsedTime;
					}
					else
					{
						mTimelineTime += elapsedTime;
						mDone = true;
						pause();
					}
				}
				else
				{
					mTimelineTime += elapsedTime;
				}
				break;
			}
		}

		public boolean isDone()
		{
			return mDone;
		}
	}
}
