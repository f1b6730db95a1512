/*
 * Holds one paired link of an ItemLinks entry: its link, MIME type, title, image and thumbnail
 * URLs, size, tag and a selected flag. Tag, link, MIME type and both URLs have no setter and keep
 * their constructed values, while id, size, title and the selected flag can change.
 */
package com.selbeto.downloadkeek.adapter;

/*
 * todo: Declarar Clase Contenedora de todas las Parejas de cada Enlace registrado.
 */
public class ItemMultiLinks
{
    // Campos Multi Enlace.
    private long _id;
    private int _tag;
    private int _size;

    private String _link;
    private String _mime;
    private String _title;
    private String _url_img;
    private String _url_thumb;

    private boolean _selected;

    /**
     * Arguments follow field order, with tag and size before the strings and selected last.
     */
    public ItemMultiLinks(long xid, int tag, int size, String link, String mime, String title, String url_img, String url_thumb, boolean selected)
    {
        _id = xid;
        _tag = tag;
        _size = size;
        _link = link;
        _mime = mime;
        _title = title;
        _url_img = url_img;
        _url_thumb = url_thumb;
        _selected = selected;
    }

    // Metodos Get/Set como Variables privadas.
    public long getId()
    {
        return _id;
    }
    public void setId(long val)
    {
        _id = val;
    }

    public int getTag()
    {
        return _tag;
    }

    public int getSize()
    {
        return _size;
    }
    public void setSize(int val)
    {
        _size = val;
    }

    public String getLink()
    {
        return _link;
    }

    public String getMime()
    {
        return _mime;
    }

    public String getTitle()
    {
        return _title;
    }
    public void setTitle(String val)
    {
        _title = val;
    }

    public String getUrlImg()
    {
        return _url_img;
    }

    public String getUrlThumb()
    {
        return _url_thumb;
    }

    public boolean getSelected()
    {
        return _selected;
    }
    /**
     * Only changes the flag; any list holding this item sees the change, since it holds the same
     * object.
     */
    public void setSelected(boolean val)
    {
        _selected = val;
    }
}
