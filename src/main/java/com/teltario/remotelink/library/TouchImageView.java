/*
 * Turns an image view into a press, toggle or joystick-style control whose picture follows a state
 * from 0 to 3, and which reports to its owner through onCtrlCallbackEvent with its id. init must
 * run first: it stores the owner, id, mode and four image resources, installs the touch listener
 * and waits for layout to learn the local bounds used for hit tests. The listener passes each
 * gesture's DOWN, MOVE and UP to three handlers that branch on the mode. A static id shared by all
 * instances lets only one control own a gesture at a time.
 */
package com.teltario.remotelink.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

public class TouchImageView extends CustomCtrlView {

    private CallbackEvent mOwnerView;

    /**
     * Shared by all instances: holds the id of the control that took the current gesture, or 0
     * when none has. A control whose own id is 0 never takes the lock, because storing 0 leaves it
     * free.
     */
    private static int mFirstButtonId = 0;

    private int mButtonId           = 0;
    private int mButtonType         = 1;    // default is button ctrl
    /**
     * Selects one of the four images below: 0 normal, 1 pressed, 2 toggled on, 3 pressed while on.
     */
    private int mButtonState        = 0;    // default is normal state

    private int mRidNormal          = 0;
    private int mRidClick           = 0;
    private int mRidToggle          = 0;
    private int mRidToggleClick     = 0;

    /**
     * Both are filled once, after the first layout with a non-zero size. The absolute rect is in
     * parent coordinates; the relative one runs from (0,0) to the width and height and is matched
     * against the listener's view-local touch positions.
     */
    private Rect mButtonRectAbs = new Rect( 0, 0,0 ,0);
    private Rect mButtonRectRel = new Rect( 0,0,0,0);

    /**
     * Returns true only when the state changed in a way the owner may act on. Mode 5 presses
     * return false, and the caller may then stop sending MOVE and UP for that gesture.
     */
    private OnTouchListener mOnTouch = new OnTouchListener() {

        @Override
        public boolean onTouch( View v, MotionEvent e) {
            boolean bRet = false;
            final int action = e.getAction();
            int x = (int)e.getX();
            int y = (int)e.getY();

            Log.w( "ninepin", "onTouch: action="+action+", pos=("+x+","+y+")");

            // A DOWN claims the lock when it is free. While another control holds it, this control
            // drops every event, so two controls never react to one gesture.
            if ( action == MotionEvent.ACTION_DOWN ) {
                // if first button down, lock button Id.
                if ( mFirstButtonId == 0 ) {
                    mFirstButtonId = mButtonId;

                } else if ( mButtonId != mFirstButtonId ) {
                    // if this button is not the one, ignore it.
                    return false;
                }

            } else if ( mButtonId == mFirstButtonId ) {
                // if the action is done, clear the lock.
                if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL ) {
                    // Only the owner of the lock releases it, on UP, POINTER_UP or CANCEL; after
                    // that the next DOWN on any control may claim it.
                    mFirstButtonId = 0;
                }
            } else {
                // ignore the event, if the button locked.
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    bRet = onTouchDown(x, y);
                    break;

                case MotionEvent.ACTION_MOVE:
                    bRet = onTouchMove(x, y);
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    bRet = onTouchUp(x, y);
                    break;
            }
            return bRet;
        }
    };

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before any touch, because the handlers call mOwnerView directly. The state is reset
     * to 0 before the listener is attached, so the normal image shows from the start.
     */
    public void init(CallbackEvent ownerview, int id, int ctrltype,
                  int normalrid, int clickrid, int togglerid, int toggleclickrid ) {
        mOwnerView = ownerview;
        mButtonId = id;
        mButtonType = ctrltype;
        mRidNormal = normalrid;
        mRidClick = clickrid;
        mRidToggle = togglerid;
        mRidToggleClick = toggleclickrid;

        setButtonState( 0 );
        setOnTouchListener(mOnTouch);

        this.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout may first pass with a zero size, so the listener stays until a
                        // real size arrives and then removes itself. Until then the empty relative
                        // rect contains no point: MOVE cancels a press, and an UP that checks the
                        // bounds reports nothing.
                        if ( getWidth() != 0 || getHeight() != 0 ) {
                            mButtonRectAbs.set(getLeft(), getTop(), getRight(), getBottom());
                            mButtonRectRel.set( 0,0, getWidth(), getHeight());
                            Log.w( "ninepin", "onGlobalLayout: mButtonRectRel=("+mButtonRectRel.left+","+mButtonRectRel.top+","+mButtonRectRel.right+","+mButtonRectRel.bottom+")" );
                            TouchImageView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
    }

    public int getNormalRid() {
        return mRidNormal;
    }
    public void setNormalRid(int rid) {
        mRidNormal = rid;
    }
    public int getClickRid() {
        return mRidClick;
    }
    public void setClickRid(int rid) {
        mRidClick = rid;
    }
    public int getToggleRid() {
        return mRidToggle;
    }
    public void setToggleRid(int rid) {
        mRidToggle = rid;
    }
    public int getToggleClickRid() {
        return mRidToggleClick;
    }
    public void setToggleClickRid(int rid) {
        mRidToggleClick = rid;
    }

    @Override
    public int getCtrlType() {
        // Reports 0 whatever mode init set.
        return 0;
    }

    @Override
    public int getState() {
        return  mButtonState;
    }

    public void setButtonState( int state ) {
        mButtonState = state;

        // A state outside 0 to 3 is stored but leaves the current image in place.
        if ( mButtonState == 0 ) {
            setImageResource( mRidNormal );
        } else if ( mButtonState == 1 ) {
            setImageResource( mRidClick );
        } else if ( mButtonState == 2 ) {
            setImageResource( mRidToggle );
        } else if ( mButtonState == 3 ) {
            setImageResource( mRidToggleClick );
        }

    }

    /**
     * Starts a press according to the mode. Modes 1, 4 and 7 report the press at once. Mode 2 only
     * changes the picture (0 to 1, or 2 to 3) and waits for UP to report.
     */
    private boolean onTouchDown( int x, int y )
    {
        boolean bRet = false;
        boolean bCallback = false;

        if ( mButtonType == 1 ) {
            if ( mButtonState == 0 ) {
                // button ctrl pressed
                setButtonState( 1 );
                bCallback = true;
                bRet = true;
            }

        } else if ( mButtonType == 2 ) {
            if ( mButtonState == 0 ) {
                // toggle ctrl pressed
                setButtonState( 1 );
                bRet = true;

            } else if ( mButtonState == 2 ) {
                // toggle ctrl pressed (swith-off)
                setButtonState( 3 );
                bRet = true;
            }
        } else if ( mButtonType == 4 ) {
            if ( mButtonState == 0 ) {
                // joystick yus-down
                setButtonState( 1 );
                bCallback = true;
                bRet = true;
            }
        } else if ( mButtonType == 5 ) {
            // From 0, mode 5 only shows the pressed image. In state 2 the touch is reported but
            // the state stays 2.
            if ( mButtonState == 0 ) {
                setButtonState( 1 );

            } else if (  mButtonState == 2 ) {
                bCallback = true;
                bRet = false;
            }
        } else if ( mButtonType == 7 ) {
            if ( mButtonState == 0 ) {
                setButtonState( 1 );
                bCallback = true;
                bRet = true;
            }
        }

        if ( bCallback ) {
            mOwnerView.onCtrlCallbackEvent(mButtonId);
        }

        return bRet;
    }

    /**
     * Leaving the bounds cancels a press without a report, except in mode 4, which also reports
     * it. For mode 2 the pending flip is undone: 1 goes back to 0 and 3 back to 2. Rect.contains
     * treats the right and bottom edges as outside, so on a 100-pixel-wide control x = 100 is
     * already out.
     */
    private boolean onTouchMove( int x, int y )
    {
        boolean bRet = false;

        if ( mButtonType == 1 ) {
            if ( mButtonState == 1 ) {
                if ( !(mButtonRectRel.contains(x,y)) ) {
                    setButtonState(0);
                    bRet = true;
                }
            }
        } else if ( mButtonType == 2 ) {
            if( !(mButtonRectRel.contains(x,y) )) {
                if ( mButtonState == 1 ) {
                    setButtonState( 0 );

                } else if ( mButtonState == 3 ) {
                    setButtonState(2);
                }
            }
        } else if ( mButtonType == 4 ) {
            if ( mButtonState == 1 ) {
                if ( !(mButtonRectRel.contains(x,y)) ) {
                    setButtonState(0);
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);
                }
            }
        } else if ( mButtonType == 5 ) {
            if( !(mButtonRectRel.contains(x,y) )) {
                if ( mButtonState == 1 ) {
                    setButtonState( 0 );
                }
            }
        }

        return bRet;
    }

    /**
     * Completes a press only when the finger lifts inside the bounds; mode 7 reports the release
     * wherever it happens. Mode 2 finishes its flip, 1 to 2 (on) or 3 to 0 (off), and reports
     * either; mode 5 can only switch on, from 1 to 2.
     */
    private boolean onTouchUp( int x, int y )
    {
        boolean bRet = false;

        if ( mButtonType == 1 ) {
            if ( mButtonState == 1 ) {
                if (mButtonRectRel.contains(x, y)) {
                    setButtonState(0);
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);
                }
            }
        } else if ( mButtonType == 2 ) {
            if ( mButtonRectRel.contains(x,y) ) {
                if ( mButtonState == 1 ) {
                    // switch on the toggle ctrl
                    setButtonState( 2 );
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);

                } else if ( mButtonState == 3 ) {
                    // switch off the toggle ctrl
                    setButtonState( 0 );
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);
                }
            }
        } else if ( mButtonType == 4 ) {
            if ( mButtonState == 1 ) {
                if (mButtonRectRel.contains(x, y)) {
                    setButtonState(0);
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);
                }
            }
        } else if ( mButtonType == 5 ) {
            if ( mButtonRectRel.contains(x,y) ) {
                if ( mButtonState == 1 ) {
                    // switch on the toggle ctrl
                    setButtonState( 2 );
                    bRet = true;
                    mOwnerView.onCtrlCallbackEvent(mButtonId);

                }
            }
        } else if ( mButtonType == 7 ) {
            if ( mButtonState == 1 ) {
                setButtonState( 0 );
                bRet = true;
                mOwnerView.onCtrlCallbackEvent(mButtonId);
            }
        }

        return bRet;
    }
}
