/*
 * Holds the state of the links header. It records whether the edit box and the paste, check,
 * download and stop buttons are unlocked, plus a text, a state message and a progress value that
 * can be marked indeterminate. Getters other than getText are package-private, so only the adapter
 * package reads them, while every setter is public and any caller can change the state.
 */
package com.selbeto.downloadkeek.adapter;

/*
 * todo: Headers de Enlaces para RecyclerView.
 */
public class ItemHeader
{
    private boolean _bEdit;
    private boolean _bPaste;
    private boolean _bCheck;
    private boolean _Download;
    private boolean _Stop;

    private int _iProgress;
    private boolean _Indeterminate;

    private String _Text;
    private String _State;

    /**
     * Parameter order differs from field order: Text and State come before iProgress and
     * Indeterminate, so check the order at each call.
     */
    public ItemHeader(boolean bEdit, boolean bPaste, boolean bCheck, boolean Download,
                      boolean Stop, String Text, String State, int iProgress, boolean Indeterminate)
    {
        _bEdit = bEdit;
        _bPaste = bPaste;
        _bCheck = bCheck;
        _Download = Download;
        _Stop = Stop;
        _Text = Text;
        _State = State;
        _iProgress = iProgress;
        _Indeterminate = Indeterminate;
    }

    // Metodos Get/Set como Variables privadas.
    boolean getUnLockEdit()
    {
        return _bEdit;
    }
    public void setUnLockEdit(boolean val)
    {
        this._bEdit = val;
    }

    boolean getUnLockPaste()
    {
        return _bPaste;
    }
    public void setUnLockPaste(boolean val)
    {
        this._bPaste = val;
    }

    boolean getUnLockCheck()
    {
        return _bCheck;
    }
    public void setUnLockCheck(boolean val)
    {
        this._bCheck = val;
    }

    boolean getUnLockDownload()
    {
        return _Download;
    }
    public void setUnLockDownload(boolean val)
    {
        this._Download = val;
    }

    boolean getUnLockStop()
    {
        return _Stop;
    }
    public void setUnLockStop(boolean val)
    {
        this._Stop = val;
    }

    public String getText()
    {
        return _Text;
    }
    public void setText(String val)
    {
        this._Text = val;
    }

    String getState()
    {
        return _State;
    }
    public void setState(String val)
    {
        this._State = val;
    }

    /**
     * Progress is stored exactly as given, with no clamping to any range, and stays separate from
     * the indeterminate flag.
     */
    int getProgress()
    {
        return _iProgress;
    }
    public void setProgress(int val)
    {
        this._iProgress = val;
    }

    boolean getIndeterminate()
    {
        return _Indeterminate;
    }
    public void setIndeterminate(boolean val)
    {
        this._Indeterminate = val;
    }
}
