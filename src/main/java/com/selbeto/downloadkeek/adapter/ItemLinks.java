/*
 * Holds everything known about one registered link. That covers its shown and download URLs, file
 * name, MIME type, size, folder and path, state text, time, thumbnail and image URLs, a button
 * group and a list of paired ItemMultiLinks. Constants name the download states, the button groups
 * and the two row background drawables. AdapterFiles reads the background id, drawable, MIME type,
 * name, size, folder, time and path to fill a file row. All fields are set in the constructor and
 * each has a setter except the shown link, which keeps its constructed value.
 */
package com.selbeto.downloadkeek.adapter;

import android.graphics.drawable.Drawable;

import com.selbeto.downloadkeek.R;

import java.util.ArrayList;

/*
 * todo: Declarar Clase Contenedora de todos los datos de cada Enlace registrado.
 * - Nombre de Archivo.
 * - Tamaño Total del Archivo.
 * - Tamaño de lo Guardado.
 * - Velocidad de Descarga.
 * - Directorio donde se Guardó.
 * - Tiempo de Descarga.
 * - Estados segun Downloads: Buscando, Descargando, Pausado, Cancelado (eliminado), Error Internet, Finalizado.
 */
public class ItemLinks
{
	// Para definir el Estado de los Enlaces en el RecyclerView.
	public static final int DOWNLOAD_NO = 0;
	/**
	 * Download state codes run from 0 for DOWNLOAD_NO to 4, each distinct, so they can be stored
	 * in an int and told apart by value.
	 */
	public static final int DOWNLOAD_RUN = 1;
	public static final int DOWNLOAD_PAUSED = 2;
	public static final int DOWNLOAD_SUCCESS = 3;
	public static final int DOWNLOAD_ERROR = 4;

	// Grupos para Armar los botones de todos los enlaces.
	public static final int GROUP_STOP = 0;
	/**
	 * Button group codes continue from 0 for GROUP_STOP up to 7, each distinct.
	 */
	public static final int GROUP_DEL_REC = 1;
	public static final int GROUP_DEL_REC_IGN = 2;
	public static final int GROUP_DEL = 3;
	public static final int GROUP_DEL_REC_DWN = 4;
	public static final int GROUP_OPN_SHR = 5;
	public static final int GROUP_OPN_SHR_IGN = 6;
	public static final int GROUP_DEL_DWN = 7;

	// Imagenes de los Fondos de pantalla de los item del RecyclerView.
	public static final int BOX_LIGHT = R.drawable.box_light;
	/**
	 * Both are drawable resource ids; AdapterFiles passes the stored background straight to
	 * setBackgroundResource, so that field must hold a valid drawable id.
	 */
	public static final int BOX_DEEP = R.drawable.box_deep;

	/**
	 * FIXED and FINISH are both false, and RUN and ANIMATED both true, so a stored boolean cannot
	 * show which pair was meant.
	 */
	public static final boolean FIXED = false;
	public static final boolean RUN = true;

	public static final boolean FINISH = false;
	public static final boolean ANIMATED = true;

	// Campos de Enlaces
	private long _id;
	private long _time;
	private int _background;
	private int _size;
	private int _type;
	private int _error;
	private Drawable _drawable;
	private String _link_show;
	private String _link_download;
	private String _name;
	private String _mime;
	private String _dir;
	private String _state;
	private String _path;
	private String _url_thumbnail;
	private String _url_image;
	private boolean _indeterminate;
	private boolean _check;
	private int _group_btns;
	private int _bytes;
	private int _downloading;
	private ArrayList<ItemMultiLinks> _multi_link;

	// Inicializar valores.
	public ItemLinks(long xid, long time, int background, int type,
					 int error, int size, Drawable drawable, String link_show,
					 String link_download, String name, String mime, String dir,
					 String state, String path, String url_thumbnail,
					 String url_image, boolean indeterminate, boolean check,
					 int group_btns, int bytes, int downloading,
					 ArrayList<ItemMultiLinks> multi_link)
	{
		// Parameter order differs from field order: type and error come before size, so a call
		// written in field order would mix up these three ints.
		_id = xid;
		_time = time;
		_background = background;
		_type = type;
		_error = error;
		_size = size;
		// A null drawable is allowed, because AdapterFiles then picks an icon from the MIME type
		// instead.
		_drawable = drawable;
		_link_show = link_show;
		_link_download = link_download;
		_name = name;
		_mime = mime;
		_dir = dir;
		_state = state;
		_path = path;
		_url_thumbnail = url_thumbnail;
		_url_image = url_image;
		_indeterminate = indeterminate;
		_check = check;
		_group_btns = group_btns;
		_bytes = bytes;
		_downloading = downloading;
		// The list is kept by reference, so later changes the caller makes to it show here too.
		_multi_link = multi_link;
	}

	// Metodos Get/Set como Variables privadas.
	public long getId()
	{
		return _id;
	}
	public void setId(long val)
	{
		this._id = val;
	}

	/**
	 * AdapterFiles turns this value into display text through Utils.getDateTimeToShow.
	 */
	public long getTime()
	{
		return _time;
	}
	public void setTime(long val)
	{
		this._time = val;
	}

	/**
	 * Package-private, like getIndeterminate and getGroupBtns, so only the adapter package can
	 * read these three even though their setters are public.
	 */
	int getIdbackground()
	{
		return _background;
	}
	public void setIdbackground(int val)
	{
		this._background = val;
	}

	/**
	 * Size is an int, so it tops out at Integer.MAX_VALUE; AdapterFiles shows it through
	 * Utils.formatFileSize.
	 */
	public int getSize()
	{
		return _size;
	}
	public void setSize(int val)
	{
		this._size = val;
	}

	public int getType()
	{
		return _type;
	}
	public void setType(int val)
	{
		this._type = val;
	}

	public int getError()
	{
		return _error;
	}
	public void setError(int val)
	{
		this._error = val;
	}

	public Drawable getDrawable()
	{
		return _drawable;
	}
	public void setDrawable(Drawable val)
	{
		this._drawable = val;
	}


	// Get link del item en la lista.
	public String getLinkShow()
	{
		return _link_show;
	}

	// Get / Set link del item a Descargar.
	public String getLinkDownload()
	{
		return _link_download;
	}
	public void setLinkDownload(String val)
	{
		this._link_download = val;
	}

	public String getName()
	{
		return _name;
	}
	public void setName(String val)
	{
		this._name = val;
	}

	public String getMime()
	{
		return _mime;
	}
	public void setMime(String val)
	{
		this._mime = val;
	}

	public String getDir()
	{
		return this._dir;
	}
	public void setDir(String val)
	{
		this._dir = val;
	}

	public String getState()
	{
			return this._state;
	}
	public void setState(String val)
	{
		this._state = val;
	}

	public String getPath()
	{
		return _path;
	}
	public void setPath(String val)
	{
		this._path = val;
	}

	public String getUrlThumbnail()
	{
		return _url_thumbnail;
	}
	public void setUrlThumbnail(String val)
	{
		_url_thumbnail = val;
	}

	public String getUrlImage()
	{
		return _url_image;
	}
	public void setUrlImage(String val)
	{
		_url_image = val;
	}

	boolean getIndeterminate()
	{
		return _indeterminate;
	}
	public void setIndeterminate(boolean val)
	{
		this._indeterminate = val;
	}

	public boolean getCheck()
	{
		return _check;
	}
	public void setCheck(boolean val)
	{
		this._check = val;
	}

	int getGroupBtns()
	{
		return this._group_btns;
	}
	public void setGroupBtns(int val)
	{
		this._group_btns = val;
	}

	public int getBytes()
	{
		return _bytes;
	}
	public void setBytes(int val)
	{
		this._bytes = val;
	}

	public int getDownloading()
	{
		return _downloading;
	}
	public void setDownloading(int val)
	{
		this._downloading = val;
	}

	public ArrayList<ItemMultiLinks> getMultiLink()
	{
		// Returns the stored list itself, not a copy, so a caller that changes it changes this
		// item.
		return _multi_link;
	}
	public void setMultiLink(ArrayList<ItemMultiLinks> val)
	{
		this._multi_link = val;
	}
}
