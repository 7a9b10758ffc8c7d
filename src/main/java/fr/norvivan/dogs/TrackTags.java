package fr.norvivan.dogs;

import com.mpatric.mp3agic.BaseException;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2TagFactory;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.vorbis.VorbisComments;
import org.gagravarr.vorbis.VorbisFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Tags read from an audio file.
 */
final class TrackTags
{
	String artist = "";
	
	String album = "";
	
	String year = "";
	
	/**
	 * Reads the Vorbis comments of an Ogg file, or else the ID3v2 tag at the start of the file or
	 * the ID3v1 tag in its last 128 bytes; null when the file has no artist, album or year.
	 */
	static TrackTags read(InputStream in) throws IOException
	{
		BufferedInputStream data = new BufferedInputStream(in);
		byte[] magic = new byte[4];
		// The mark and reset let the parsers read these four bytes again.
		data.mark(magic.length);
		// A file shorter than four bytes leaves zeros, which never match "OggS".
		data.read(magic);
		data.reset();
		// ISO-8859-1 maps each byte to one char, so the compare is byte for byte.
		if ("OggS".equals(new String(magic, "ISO-8859-1")))
		{
			VorbisComments comments = new VorbisFile(new OggFile(data)).getComment();
			return of(comments.getArtist(), comments.getAlbum(), comments.getDate());
		}
		
		// The whole file is read into memory: the ID3v2 factory takes a byte array and ID3v1 sits
		// at the end.
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = data.read(buffer)) != -1;)
			file.write(buffer, 0, count);
		byte[] bytes = file.toByteArray();
		ID3v1 tag;
		try
		{
			tag = ID3v2TagFactory.createTag(bytes);
		}
		catch (BaseException e)
		{
			try
			{
				// A file shorter than 128 bytes is passed whole.
				tag = new ID3v1Tag(Arrays.copyOfRange(bytes, Math.max(0, bytes.length - 128), bytes.length));
			}
			catch (BaseException noTag)
			{
				return null;
			}
		}
		// ID3v2.4 keeps the year in the recording time.
		return of(tag.getArtist(), tag.getAlbum(),
		tag instanceof ID3v24Tag ? ((ID3v24Tag)tag).getRecordingTime() : tag.getYear());
	}
	
	private static TrackTags of(String artist, String album, String year)
	{
		TrackTags tags = new TrackTags();
		tags.artist = artist != null ? artist : "";
		tags.album = album != null ? album : "";
		tags.year = year != null ? year : "";
		// Null when all three are empty, the same as having no tag.
		return (tags.artist + tags.album + tags.year).length() > 0 ? tags : null;
	}
}
