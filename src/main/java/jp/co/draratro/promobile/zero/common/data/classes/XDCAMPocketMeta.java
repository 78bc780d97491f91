/*
 * Holds clip metadata (a target reference, a duration count, an LTC change table, a creation date,
 * video and audio format, device identity, a description and an optional GPS position) and
 * converts it to and from an XmlDocument. Data arrives through the value constructor, through
 * readXml when built from a file path, or as a deep copy, and nested objects are copied on the way
 * in. getXmlData rebuilds the XML tree from the fields, with each nested class supplying its own
 * element, and write serializes that tree to a file. The static isValid checks a file or parsed
 * document against the bundled XSD and uses no instance state.
 */
package jp.co.draratro.promobile.zero.common.data.classes;

import android.content.Context;

import app.util.MetadataKeys;
import app.util.SchemaValidator;
import app.util.StreamUtils;
import app.util.XmlModelParser;

import jp.co.draratro.promobile.zero.common.models.XmlDocument;
import jp.co.draratro.promobile.zero.common.models.XmlDocument.XmlElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import logging.Logger2;
import logging.LoggerFactory;

/**
 * Data class for the XDCAMPocketMeta XML.
 */
public class XDCAMPocketMeta  implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so it is shared by all instances and is not part of the serialized state.
	 */
	private static final Logger2 log = LoggerFactory.getLogger(XDCAMPocketMeta.class);

	/**
	 * Sixty serves both as minutes per degree and as seconds per minute, in degToMin and degToSec.
	 */
	private static final int DMS_COEFFICIENT						= 60;
	/**
	 * Decimal places kept when seconds are rounded HALF_UP, which matches the "0.000" pattern used
	 * to print them.
	 */
	private static final int SCALE_SEC								= 3;

	/**
	 * Status values an LtcChange may carry; this class stores the status as read and does not
	 * check it against this set.
	 */
	public static final String LTC_CHANGE_STATUS_STILL				= "still";
	public static final String LTC_CHANGE_STATUS_INCREMENT			= "increment";
	public static final String LTC_CHANGE_STATUS_OVER				= "over";
	public static final String LTC_CHANGE_STATUS_IRREGULAR			= "irregular";
	public static final String LTC_CHANGE_STATUS_DECREASE			= "decrease";
	public static final String LTC_CHANGE_STATUS_INCREASE			= "increase";
	public static final String LTC_CHANGE_STATUS_END				= "end";

    /**
     * Resolved by isValid through SchemaValidator.getInstance, together with an Android Context.
     */
    private static final String SCHEMA_FILE_NAME					= "XDCAMPocketMeta.xsd";

    private static final String ELEMENT_ROOT						= "XDCAMPocketMeta";
    public static final String ELEMENT_TARGET_MATERIAL				= "TargetMaterial";
    public static final String ATTRIBUTE_UMID_REF					= "umidRef";

    public static final String ELEMENT_DURATION						= "Duration";
    public static final String ATTRIBUTE_COMMON_VALUE				= "value";

    public static final String ELEMENT_LTC_CHANGE_TABLE				= "LtcChangeTable";
    public static final String ATTRIBUTE_LTC_CHANGE_TABLE_HALF_STEP	= "halfStep";
    public static final String ATTRIBUTE_LTC_CHANGE_TABLE_TC_FPS	= "tcFps";
    public static final String ELEMENT_LTC_CHANGE					= "LtcChange";
    public static final String ATTRIBUTE_LTC_CHANGE_FRAME_COUNT		= "frameCount";
    public static final String ATTRIBUTE_LTC_CHANGE_STATUS			= "status";
    public static final String ATTRIBUTE_LTC_CHANGE_VALUE			= "value";
    /**
     * Defaults for the single entry of the two-argument LtcChangeTable constructor; the frame
     * count also stands in when readXml cannot parse a frameCount attribute.
     */
    private static final int VALUE_LTC_CHANGE_FRAME_COUNT			= 0;
    private static final String VALUE_LTC_CHANGE_STATUS				= "increment";
    private static final String VALUE_LTC_CHANGE_VALUE				= "00000000";

    public static final String ELEMENT_CREATION_DATE 				= "CreationDate";

    public static final String ELEMENT_VIDEO_FORMAT 				= "VideoFormat";
	public static final String 	ELEMENT_VIDEO_FRAME					= "VideoFrame";
    public static final String ATTRIBUTE_VIDEO_FRAME_FORMAT_FPS		= "formatFps";
    public static final String ATTRIBUTE_VIDEO_FRAME_VIDEO_CODEC	= "videoCodec";
    public static final String ELEMENT_VIDEO_LAYOUT					= "VideoLayout";
    public static final String ATTRIBUTE_VIDEO_LAYOUT_NUM_OF_VERTICAL_LINE	= "numOfVerticalLine";
    public static final String ATTRIBUTE_VIDEO_LAYOUT_PIXEL			= "pixel";

    public static final String ELEMENT_AUDIO_FORMAT 				= "AudioFormat";
    public static final String ATTRIBUTE_AUDIO_FORMAT_NUM_OF_CHANNEL= "numOfChannel";
    /**
     * Channel count given by the no-argument Audio constructor.
     */
    private static final int VALUE_AUDIO_NUM_OF_CHANNEL				= 2;

    public static final String ELEMENT_DEVICE 						= "Device";
    public static final String ATTRIBUTE_DEVICE_MANUFACTURER		= "manufacturer";
    public static final String ATTRIBUTE_DEVICE_MODEL_NAME			= "modelName";
    public static final String ATTRIBUTE_DEVICE_SERIAL_NO			= "serialNo";

    public static final String ELEMENT_DESCRIPTION 					= "Description";

    public static final String ELEMENT_ACQUISITION_RECORD 			= "AcquisitionRecord";
    public static final String ELEMENT_ACQUISITION_RECORD_GROUP 	= "Group";
    public static final String ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME		= "name";
    /**
     * Written as the Group name by ExifGPS; readXml does not check it and simply takes the first
     * Group child.
     */
    private static final String VALUE_ACQUISITION_RECORD_GROUP_NAME			= "ExifGPS";
    public static final String ELEMENT_ACQUISITION_RECORD_GROUP_ITEM 		= "Item";
    /**
     * Item names that tie each ExifGPS field to its Item element, both on write and on read.
     */
    private static final String VALUE_ACQUISITION_RECORD_GROUP_VERSION_ID 	= "VersionID";
    private static final String VALUE_ACQUISITION_RECORD_GROUP_LATITUDE_REF	= "LatitudeRef";
    private static final String VALUE_ACQUISITION_RECORD_GROUP_LATITUDE 		= "Latitude";
    private static final String VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE_REF	= "LongitudeRef";
    private static final String VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE 		= "Longitude";
    /**
     * Version string stored by the degree-based ExifGPS constructor.
     */
    private static final String VALUE_VERSION_ID_VALUE = "2.3.0.0";


	/**
	 * Each field mirrors one XML child; after readXml any of them can be null if its element was
	 * missing or parsing stopped early.
	 */
	private String mUmidRef;
	private long mDuration;
	private LtcChangeTable mLtcChangeTable;
	private String mCreationDate;
	private Video mVideo;
	private Audio mAudio;
	private Device mDevice;
	private String mDescription;
	private ExifGPS mExifGPS;

	/**
	 * The LtcChangeTable, Video, Audio and Device arguments are copied and must not be null,
	 * because their copy constructors read from them; exifGPS may be null and is then left out of
	 * the written XML.
	 */
	public XDCAMPocketMeta(long duration, LtcChangeTable ltcChangeTable, String creationDate
						 , Video video, Audio audio, Device device, String umidRef, ExifGPS exifGPS) {

		// The umidRef field comes from MetadataKeys rather than from an argument; the umidRef
		// argument fills the description instead, with null turned into an empty string.
		this.mUmidRef		= MetadataKeys.getMetadataKeyPrefix();
		this.mDuration		= duration;
		this.mLtcChangeTable= new LtcChangeTable(ltcChangeTable);
		this.mCreationDate	= creationDate;
		this.mVideo			= new Video(video);
		this.mAudio			= new Audio(audio);
		this.mDevice		= new Device(device);
		this.mDescription	= umidRef != null ? umidRef : "";
		if (exifGPS != null) {
			this.mExifGPS	= new ExifGPS(exifGPS);
		}
    }


	/**
	 * Fills the fields by parsing the file; if the parser returns null, every field keeps its
	 * default of null or 0.
	 */
	public XDCAMPocketMeta(String filePath) {
		readXml(filePath);
	}

	/**
	 * Deep copy in which nested objects are rebuilt through their copy constructors, so the table,
	 * video, audio and device of other must be non-null; ExifGPS is copied only when present.
	 */
	public XDCAMPocketMeta(XDCAMPocketMeta other) {
		this.mUmidRef		= other.getUmidRef();
		this.mDuration		= other.getDuration();
		this.mLtcChangeTable= new LtcChangeTable(other.getLtcChangeTable());
		this.mCreationDate	= other.getCreationDate();
		this.mVideo			= new Video(other.getVideo());
		this.mAudio			= new Audio(other.getAudio());
		this.mDevice		= new Device(other.getDevice());
		this.mDescription	= other.getDescription();

		if (other.getExifGPS() != null) {
			this.mExifGPS	= new ExifGPS(other.getExifGPS());
		}
	}


	/**
	 * Returns false when the file does not exist; otherwise it parses the file and defers to the
	 * document overload, which also returns false when parsing yields null.
	 */
	public static boolean isValid(final Context context, final String filePath) {
		boolean isValid = false;
		File xmlFile = new File(filePath);
		if (xmlFile.exists()) {
			XmlDocument document = XmlModelParser.parseFile(xmlFile);
			isValid = isValid(context, document);
		}else {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Synchronized on the class, so schema validations from different threads run one at a time.
	 */
	public static synchronized boolean isValid(final Context context, final XmlDocument document) {
	    boolean isValid = true;

		if (context == null || document == null) {
			return false;
		}

        // When no validator can be obtained, the error is logged and the result below becomes
        // false.
        SchemaValidator validator = SchemaValidator.getInstance(context, SCHEMA_FILE_NAME);
        if (validator == null) {
            log.error("isValid : xmlValidator is null.");
        }

        // Starting from true, the result equals "validator present and document valid"; the null
        // check short-circuits before validateXml is reached.
        isValid &= validator != null && validator.validateXml(document);

		return isValid;
	}


    /**
     * Reads the metadata from the XML file at the given path.
     */
	private void readXml(final String filePath) {

		// A null document ends reading before any field is set.
		final XmlDocument document = XmlModelParser.parseFile(new File(filePath));
		if (document == null) {
			return;
		}

        // All reading runs in one try block: the first exception that escapes is logged and stops
        // reading, so fields set before it keep their new values and the rest keep their old ones.
        try {
        	XmlElement targetMaterialTagElement	 			= null;
        	XmlElement durationTagElement 					= null;
        	XmlElement ltcChangeTableTagElement				= null;
        	XmlElement creationDateTagElement				= null;
        	XmlElement videoFormatTagElement 				= null;
        	XmlElement audioFormatTagElement 				= null;
        	XmlElement deviceTagElement 					= null;
        	XmlElement descriptionTagElement				= null;
        	XmlElement acquisitionRecordTagElement			= null;

        	// TargetMaterial is optional; without it mUmidRef is left unchanged.
        	targetMaterialTagElement = document.getRoot().getChild(ELEMENT_TARGET_MATERIAL);
        	if (targetMaterialTagElement != null) {
        		this.mUmidRef = targetMaterialTagElement.getAttribute(ATTRIBUTE_UMID_REF);
        	}

            durationTagElement = document.getRoot().getChild(ELEMENT_DURATION);
            	long duration = 0;
            	// A missing Duration element or a non-numeric value lands in this inner catch and
            	// gives 0 instead of aborting the whole read.
            	try {
            		duration = Long.parseLong(durationTagElement.getAttribute(ATTRIBUTE_COMMON_VALUE));
            	} catch (Exception e) {
            		log.error(e.getMessage(), e);
            		duration = 0;
            	}
            	this.mDuration = duration;

            creationDateTagElement = document.getRoot().getChild(ELEMENT_CREATION_DATE);
            	// CreationDate has no null guard; if it is missing, the NullPointerException
            	// reaches the outer catch and the table, video, audio, device, description and GPS
            	// are not read.
            	this.mCreationDate = creationDateTagElement.getAttribute(ATTRIBUTE_COMMON_VALUE);

        	ltcChangeTableTagElement = document.getRoot().getChild(ELEMENT_LTC_CHANGE_TABLE);

        		List<LtcChange> table = new ArrayList<>();
        		// Entries keep document order, and the table constructor then copies each one.
        		List<XmlElement> ltcChangeTaglist = ltcChangeTableTagElement.getChildren(ELEMENT_LTC_CHANGE);
        		for (XmlElement ltcChangeTagElement : ltcChangeTaglist) {

        			// A missing or non-numeric frameCount becomes VALUE_LTC_CHANGE_FRAME_COUNT,
        			// which is 0; status and value are taken as raw strings.
        			int frameCount = parseIntValue(ltcChangeTagElement.getAttribute(ATTRIBUTE_LTC_CHANGE_FRAME_COUNT), VALUE_LTC_CHANGE_FRAME_COUNT);

					LtcChange ltcChange = new LtcChange(frameCount
													  , ltcChangeTagElement.getAttribute(ATTRIBUTE_LTC_CHANGE_STATUS)
													  , ltcChangeTagElement.getAttribute(ATTRIBUTE_LTC_CHANGE_VALUE));
					table.add(ltcChange);
				}

	        	// halfStep is true only for the text "true" in any letter case, and a missing
	        	// attribute gives false; tcFps is kept as a string.
	        	LtcChangeTable ltcChangeTable = new LtcChangeTable(Boolean.parseBoolean(ltcChangeTableTagElement.getAttribute(ATTRIBUTE_LTC_CHANGE_TABLE_HALF_STEP))
	        														,ltcChangeTableTagElement.getAttribute(ATTRIBUTE_LTC_CHANGE_TABLE_TC_FPS), table);
	        	this.mLtcChangeTable = ltcChangeTable;

        	videoFormatTagElement = document.getRoot().getChild(ELEMENT_VIDEO_FORMAT);
        		// Video reads VideoFrame and VideoLayout itself, and a null element gives empty
        		// strings and a zero size.
        		this.mVideo = new Video(videoFormatTagElement);

            audioFormatTagElement = document.getRoot().getChild(ELEMENT_AUDIO_FORMAT);
            	// A missing or non-numeric channel count throws here, and the outer catch then
            	// skips the device, description and GPS.
            	this.mAudio = new Audio(Integer.parseInt(audioFormatTagElement.getAttribute(ATTRIBUTE_AUDIO_FORMAT_NUM_OF_CHANNEL)));

            deviceTagElement = document.getRoot().getChild(ELEMENT_DEVICE);
            	this.mDevice = new Device(deviceTagElement.getAttribute(ATTRIBUTE_DEVICE_MANUFACTURER)
						                , deviceTagElement.getAttribute(ATTRIBUTE_DEVICE_MODEL_NAME)
						                , deviceTagElement.getAttribute(ATTRIBUTE_DEVICE_SERIAL_NO));

            descriptionTagElement = document.getRoot().getChild(ELEMENT_DESCRIPTION);
            if (descriptionTagElement != null) {
            	// A null element text becomes an empty string; an absent Description element
            	// leaves mDescription unchanged.
            	this.mDescription = (descriptionTagElement.getText() != null) ? descriptionTagElement.getText() : "";
            }

            acquisitionRecordTagElement = document.getRoot().getChild(ELEMENT_ACQUISITION_RECORD);
            if (acquisitionRecordTagElement != null) {
            	// GPS data is optional; when it is present, its first Group child is read, and a
            	// missing Group throws to the outer catch, which leaves mExifGPS null.
            	XmlElement group = acquisitionRecordTagElement.getChild(ELEMENT_ACQUISITION_RECORD_GROUP);
	    		List<XmlElement> list = group.getChildren(ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
	    		this.mExifGPS = new ExifGPS(list);
            }

        } catch (Exception e) {
        	log.error(e.getMessage(), e);
        }

	}


	/**
	 * Returns defaultValue on NumberFormatException; Double.parseDouble reports a null argument
	 * with NullPointerException instead, and that exception is not caught here.
	 */
	private double parseDoubleValue(String value, double defaultValue) {
	    double returnValue = 0.0;
	    try {
	        returnValue = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            returnValue = defaultValue;
        }
	    return returnValue;
	}


	/**
	 * Returns defaultValue both for non-numeric text and for null, because Integer.parseInt
	 * reports both as NumberFormatException; for example "12" gives 12 and "12.5" gives the
	 * default.
	 */
	private int parseIntValue(String value, int defaultValue) {
	    int returnValue = 0;
	    try {
	        returnValue = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            returnValue = defaultValue;
        }
	    return returnValue;
	}

	public Audio getAudio() {
		return this.mAudio;
	}

	public String getCreationDate() {
		return mCreationDate;
	}

	public String getDescription() {
		return mDescription;
	}

	public Device getDevice() {
		return this.mDevice;
	}

	public long getDuration() {
		return this.mDuration;
	}

	/**
	 * Whole seconds, truncated by integer division; 10,010,010 microseconds gives 10.
	 */
	public long getDurationSec() {
		return this.getDurationUs() / (1000 * 1000);
	}

	public long getDurationUs() {
		// Duration count divided by the frame rate, in microseconds: 300 with "29.97p" gives 300 ×
		// 1000 / 29.97 × 1000 ≈ 10,010,010, and with "25p" gives 12,000,000. A rate of 0 makes the
		// quotient infinite, which the long cast turns into Long.MAX_VALUE, and 0 / 0 gives NaN,
		// which the cast turns into 0.
		return (long) (this.mDuration * 1000d / this.getFormatFpsDoubleValue() * 1000d);
	}

	public ExifGPS getExifGPS() {
		return mExifGPS;
	}

	public double getFormatFpsDoubleValue() {
	    // Every "p" is removed before parsing, so "59.94p" becomes 59.94, and text that is still
	    // not a number gives 0.0; mVideo and its format string must be non-null.
	    double returnValue = parseDoubleValue(getVideo().getFormatFps().replaceAll("p", ""), 0.0);
	    return returnValue;
	}

	/**
	 * Returns the stored table, whose list is reachable through getTable, so edits made there
	 * appear in later getXmlData output.
	 */
	public LtcChangeTable getLtcChangeTable() {
		return this.mLtcChangeTable;
	}

	public String getUmidRef() {
		return mUmidRef;
	}

	/**
	 * Returns the stored Video itself, so its setters change this metadata and what getXmlData
	 * writes.
	 */
	public Video getVideo() {
		return this.mVideo;
	}

	/**
	 * Builds a new UTF-8 document from the current fields on each call. Children are appended in
	 * the order TargetMaterial, Duration, LtcChangeTable, CreationDate, VideoFormat, AudioFormat,
	 * Device, Description, AcquisitionRecord; any exception is logged and the document built so
	 * far is returned.
	 */
	public XmlDocument getXmlData() {
		XmlDocument document = new XmlDocument();
		document.setEncoding(StandardCharsets.UTF_8.name());
		document.getRoot().setName(XDCAMPocketMeta.ELEMENT_ROOT);

		try {
			XmlElement mUmidRefElement = null;
			XmlElement creationDateElement = null;
			XmlElement durationElement = null;
			XmlElement ltcListElement = null;
			XmlElement videoElement = null;
			XmlElement audioElement = null;
			XmlElement deviceElement = null;
			XmlElement descriptionElement = null;


			// TargetMaterial is skipped when mUmidRef is null, while Duration is written even when
			// it is 0.
			if (this.mUmidRef != null) {
				mUmidRefElement = document.new XmlElement();
				mUmidRefElement.setName(XDCAMPocketMeta.ELEMENT_TARGET_MATERIAL);
				mUmidRefElement.addAttribute(mUmidRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_UMID_REF, this.mUmidRef));
				document.getRoot().addChild(mUmidRefElement);
			}

			durationElement = document.new XmlElement();
			durationElement.setName(XDCAMPocketMeta.ELEMENT_DURATION);
			durationElement.addAttribute(durationElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, Long.toString(this.mDuration)));
			document.getRoot().addChild(durationElement);

			// LtcChangeTable tag
			ltcListElement = XDCAMPocketMeta.LtcChangeTable.toXmlDataElement(this.mLtcChangeTable, document);
			document.getRoot().addChild(ltcListElement);

			creationDateElement = document.new XmlElement();
			creationDateElement.setName(XDCAMPocketMeta.ELEMENT_CREATION_DATE);
			creationDateElement.addAttribute(durationElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mCreationDate));
			document.getRoot().addChild(creationDateElement);

			// VideoFormat tag
			videoElement = XDCAMPocketMeta.Video.toXmlDataElement(this.mVideo, document);
			document.getRoot().addChild(videoElement);

			// AudioFormat tag
			audioElement = document.new XmlElement();
			audioElement.setName(XDCAMPocketMeta.ELEMENT_AUDIO_FORMAT);
			audioElement.addAttribute(audioElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_AUDIO_FORMAT_NUM_OF_CHANNEL
																		, Integer.toString(this.mAudio.getNumOfChannel())));

			document.getRoot().addChild(audioElement);


			// Device tag
			deviceElement = document.new XmlElement();
			deviceElement.setName(XDCAMPocketMeta.ELEMENT_DEVICE);
			deviceElement.addAttribute(audioElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_DEVICE_MANUFACTURER, this.mDevice.getManufacturer()));
			deviceElement.addAttribute(audioElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_DEVICE_MODEL_NAME, this.mDevice.getModelName()));
			deviceElement.addAttribute(audioElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_DEVICE_SERIAL_NO, this.mDevice.getSerialNumber()));

			document.getRoot().addChild(deviceElement);


			// Description tag
			if (this.mDescription != null && !this.mDescription.isEmpty()) {
				descriptionElement = document.new XmlElement();
				descriptionElement.setName(XDCAMPocketMeta.ELEMENT_DESCRIPTION);
				descriptionElement.setText(this.mDescription);
				document.getRoot().addChild(descriptionElement);
			}

			// ExifGPS tag
			if (this.mExifGPS != null) {
				document.getRoot().addChild(ExifGPS.toXmlDataElement(this.mExifGPS, document));
			}

		}catch(Exception e) {
			log.error(e.getMessage(), e);
		}
		return document;
	}

	public void setDescription(final String description) {
		this.mDescription	= description;
	}

	/**
	 * Replaces any existing file content and returns true only when both write and flush complete;
	 * errors are logged, not thrown, and the document is not checked against the schema first.
	 */
	public boolean write(String filePath) {
		boolean isWriteSuccess = false;

		XmlDocument mDocument = getXmlData();
		FileOutputStream out = null;
		try {
			File file = new File(filePath);
			out = new FileOutputStream(file);
			out.write(mDocument.toBytes());
			out.flush();
			isWriteSuccess = true;

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// Runs in finally so the stream is released on failure as well; out is still null if
			// opening the file failed.
			StreamUtils.closeFileStream(out);
		}
		return isWriteSuccess;
	}


	/**
	 * Ordered list of LtcChange entries plus a halfStep flag and a timecode frame-rate string,
	 * with equals and hashCode based on those values.
	 */
	public static final class LtcChangeTable implements Serializable {

		private static final long serialVersionUID = 4179685954387331520L;

		private static final Logger2 log = LoggerFactory.getLogger(LtcChangeTable.class);

		private final boolean mHalfStep;
		private final String mTcFps;
		private final List<LtcChange> mTable;

		/**
		 * Copies each entry, so later changes to the caller's list don't reach this table; a null
		 * list throws NullPointerException.
		 */
		public LtcChangeTable(boolean halfStep, String tcFps, List<LtcChange> table) {
			this.mHalfStep	= halfStep;
			this.mTcFps		= tcFps;
			this.mTable		= new ArrayList<>();
			for ( LtcChange tableData : table) {
				this.mTable.add( new LtcChange(tableData));
			}
		}


		/**
		 * Arrays.asList gives a fixed-size list, so adding or removing entries through getTable on
		 * this table throws UnsupportedOperationException.
		 */
		public LtcChangeTable(boolean halfStep, String tcFps) {
			this.mHalfStep	= halfStep;
			this.mTcFps		= tcFps;
			this.mTable		= Arrays.asList(new LtcChange(VALUE_LTC_CHANGE_FRAME_COUNT
													   , VALUE_LTC_CHANGE_STATUS
													   , VALUE_LTC_CHANGE_VALUE));
		}


		/**
		 * The copy always ends up with a resizable ArrayList, even when the source held the
		 * fixed-size list.
		 */
		public LtcChangeTable(LtcChangeTable table) {
			this.mHalfStep	= table.isHalfStep();
			this.mTcFps		= table.getTcFps();
			this.mTable		= new ArrayList<>();

			for ( LtcChange tableData : table.getTable()) {
				this.mTable.add( new LtcChange(tableData));
			}
		}


		/**
		 * Static entry point used by getXmlData; table must not be null.
		 */
		static XmlElement toXmlDataElement(LtcChangeTable table, XmlDocument document) {
			return table.getXmlDataElement(document);
		}


		/**
		 * Writes halfStep and tcFps as attributes and one LtcChange child per entry, in list
		 * order.
		 */
		private XmlElement getXmlDataElement(XmlDocument document) {

			XmlElement ltcChangeTableRootElement = null;
			XmlElement ltcChangeElement = null;

			ltcChangeTableRootElement = document.new XmlElement();
			ltcChangeTableRootElement.setName(XDCAMPocketMeta.ELEMENT_LTC_CHANGE_TABLE);
			ltcChangeTableRootElement.addAttribute(ltcChangeTableRootElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_LTC_CHANGE_TABLE_HALF_STEP, Boolean.toString(mHalfStep)));
			ltcChangeTableRootElement.addAttribute(ltcChangeTableRootElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_LTC_CHANGE_TABLE_TC_FPS, mTcFps));

			for (LtcChange ltcChange : mTable) {
				ltcChangeElement = ltcChange.getXmlDataElement(document);
				ltcChangeTableRootElement.addChild(ltcChangeElement);
			}

			return ltcChangeTableRootElement;
		}


		/**
		 * List.equals compares entries pairwise in order, so the same entries in a different order
		 * are not equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof LtcChangeTable)) return false;
			final LtcChangeTable other = (LtcChangeTable) o;
			if (this.isHalfStep() != other.isHalfStep()) return false;
			final Object this$mTcFps = this.getTcFps();
			final Object other$mTcFps = other.getTcFps();
			if (this$mTcFps == null ? other$mTcFps != null : !this$mTcFps.equals(other$mTcFps)) return false;
			final Object this$mTable = this.getTable();
			final Object other$mTable = other.getTable();
			if (this$mTable == null ? other$mTable != null : !this$mTable.equals(other$mTable)) return false;
			return true;
		}


		/**
		 * Returns the internal list, not a copy.
		 */
		public List<LtcChange> getTable() {
			return this.mTable;
		}


		public String getTcFps() {
			return this.mTcFps;
		}

		/**
		 * Throws NumberFormatException when tcFps is null or not a whole number, such as "29.97";
		 * "30" gives 30.
		 */
		public long getTcFpsLong() {
			return Long.parseLong(this.mTcFps);
		}


		@Override
		public int hashCode() {
			// Combines the same fields that equals compares, using 79 or 97 for the flag and 43
			// for null, so equal tables hash alike.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + (this.isHalfStep() ? 79 : 97);
			final Object $mTcFps = this.getTcFps();
			result = result * PRIME + ($mTcFps == null ? 43 : $mTcFps.hashCode());
			final Object $mTable = this.getTable();
			result = result * PRIME + ($mTable == null ? 43 : $mTable.hashCode());
			return result;
		}

		public boolean isHalfStep() {
			return this.mHalfStep;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.LtcChangeTable(mHalfStep=" + this.isHalfStep() + ", mTcFps=" + this.getTcFps() + ", mTable=" + this.getTable() + ")";
		}
	}


	/**
	 * Frame rate, codec and pixel size; not final and changeable through setters, unlike the other
	 * nested classes.
	 */
	public static class Video implements Serializable {

		private static final long serialVersionUID = -1156946584136834332L;
		private static final Logger2 log = LoggerFactory.getLogger(Video.class);

		private String mFormatFps;
		private String mCodec;
		private int mWidth;
		private int mHeight;

		public Video(String format_fps, String videoCodec, int width, int height) {
            this.mFormatFps = format_fps;
            this.mCodec = videoCodec;
            this.mWidth = width;
            this.mHeight = height;
        }

        /**
         * Copies the four fields; other must not be null.
         */
        public Video(Video other) {
			this.mFormatFps	= other.getFormatFps();
			this.mCodec		= other.getCodec();
			this.mWidth		= other.getWidth();
			this.mHeight	= other.getHeight();
        }

		/**
		 * Reads the video settings from a VideoFormat element.
		 */
		public Video(XmlElement videoFormatRootElement) {

			XmlElement videoFrameElement 	= null;
			XmlElement videoLayoutElement 	= null;

			// A present element without a VideoFrame child throws NullPointerException out of this
			// constructor, which readXml's outer catch then handles.
			if (videoFormatRootElement != null) {

				// VideoFrame tag
				videoFrameElement =  videoFormatRootElement.getChild(XDCAMPocketMeta.ELEMENT_VIDEO_FRAME);
				this.mCodec = videoFrameElement.getAttribute(XDCAMPocketMeta.ATTRIBUTE_VIDEO_FRAME_VIDEO_CODEC);
				this.mFormatFps	= videoFrameElement.getAttribute(XDCAMPocketMeta.ATTRIBUTE_VIDEO_FRAME_FORMAT_FPS);

				// VideoLayout tag
				videoLayoutElement 	= videoFormatRootElement.getChild(XDCAMPocketMeta.ELEMENT_VIDEO_LAYOUT);
				// Width comes from pixel and height from numOfVerticalLine; if either value is
				// missing or non-numeric, both are reset to 0.
				if (videoLayoutElement != null) {
					try {
						this.mWidth  = Integer.parseInt(videoLayoutElement.getAttribute(XDCAMPocketMeta.ATTRIBUTE_VIDEO_LAYOUT_PIXEL));
						this.mHeight = Integer.parseInt(videoLayoutElement.getAttribute(XDCAMPocketMeta.ATTRIBUTE_VIDEO_LAYOUT_NUM_OF_VERTICAL_LINE));
					} catch (NumberFormatException e) {
						this.mWidth  = 0;
						this.mHeight = 0;
					}
				} else {
					this.mWidth  = 0;
					this.mHeight = 0;
				}

			}else {
				this.mCodec	 = "";
				this.mFormatFps = "";
				this.mWidth  	= 0;
				this.mHeight  = 0;
			}
		}


		static XmlElement toXmlDataElement(Video data, XmlDocument document) {
			return data.getXmlDataElement(document);
		}


		/**
		 * Writes numOfVerticalLine from mHeight and pixel from mWidth, mirroring the element
		 * constructor, so reading back what was written restores the same size.
		 */
		private XmlElement getXmlDataElement(XmlDocument document) {
			XmlElement mVideoFormatRootElement = null;
			XmlElement videoFrameElement = null;
			XmlElement videoLaytouElement = null;

			// VideoFormat tag
			mVideoFormatRootElement = document.new XmlElement();
			mVideoFormatRootElement.setName(XDCAMPocketMeta.ELEMENT_VIDEO_FORMAT);

			// VideoFrame tag
			videoFrameElement = document.new XmlElement();
			videoFrameElement.setName(XDCAMPocketMeta.ELEMENT_VIDEO_FRAME);
			videoFrameElement.addAttribute(videoFrameElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_VIDEO_FRAME_FORMAT_FPS, mFormatFps));
			videoFrameElement.addAttribute(videoFrameElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_VIDEO_FRAME_VIDEO_CODEC, mCodec));
			mVideoFormatRootElement.addChild(videoFrameElement);

			// VideoLayout
			videoLaytouElement = document.new XmlElement();
			videoLaytouElement.setName(XDCAMPocketMeta.ELEMENT_VIDEO_LAYOUT);
			videoLaytouElement.addAttribute(videoLaytouElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_VIDEO_LAYOUT_NUM_OF_VERTICAL_LINE, Integer.toString(this.mHeight)));
			videoLaytouElement.addAttribute(videoLaytouElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_VIDEO_LAYOUT_PIXEL, Integer.toString(this.mWidth)));

			mVideoFormatRootElement.addChild(videoLaytouElement);

			return mVideoFormatRootElement;
		}


		/**
		 * Because this class is not final, equals asks the other object's canEqual, so a subclass
		 * that overrides it never compares equal to a plain Video.
		 */
		protected boolean canEqual(Object other) {
			return other instanceof Video;
		}


		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Video)) return false;
			final Video other = (Video) o;
			if (!other.canEqual((Object) this)) return false;
			if (this.getWidth() != other.getWidth()) return false;
			if (this.getHeight() != other.getHeight()) return false;
			final Object this$mFormatFps = this.getFormatFps();
			final Object other$mFormatFps = other.getFormatFps();
			if (this$mFormatFps == null ? other$mFormatFps != null : !this$mFormatFps.equals(other$mFormatFps))
				return false;
			final Object this$mCodec = this.getCodec();
			final Object other$mCodec = other.getCodec();
			if (this$mCodec == null ? other$mCodec != null : !this$mCodec.equals(other$mCodec)) return false;
			return true;
		}


		public String getCodec() {
			return this.mCodec;
		}


		public String getFormatFps() {
			return this.mFormatFps;
		}


		public int getHeight() {
			return this.mHeight;
		}


		public int getWidth() {
			return this.mWidth;
		}


		@Override
		public int hashCode() {
			// Uses the same four fields as equals, keeping the hash consistent with it.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getWidth();
			result = result * PRIME + this.getHeight();
			final Object $mFormatFps = this.getFormatFps();
			result = result * PRIME + ($mFormatFps == null ? 43 : $mFormatFps.hashCode());
			final Object $mCodec = this.getCodec();
			result = result * PRIME + ($mCodec == null ? 43 : $mCodec.hashCode());
			return result;
		}


		public void setCodec(String codec) {
			this.mCodec = codec;
		}


		public void setFormatFps(String formatFps) {
			this.mFormatFps = formatFps;
		}


		public void setHeight(int height) {
			this.mHeight = height;
		}


		public void setWidth(int width) {
			this.mWidth = width;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.Video(mFormatFps=" + this.getFormatFps() + ", mCodec=" + this.getCodec() + ", mWidth=" + this.getWidth() + ", mHeight=" + this.getHeight() + ")";
		}
	}


	/**
	 * Immutable channel count only.
	 */
	public static final class Audio implements Serializable {

		private static final Logger2 log = LoggerFactory.getLogger(Audio.class);

		private final int mNumOfChannel;

		public Audio() {
			this.mNumOfChannel = VALUE_AUDIO_NUM_OF_CHANNEL;
		}


		public Audio(int numOfChannel) {
			this.mNumOfChannel = numOfChannel;
		}


		public Audio(Audio other) {
			this.mNumOfChannel = other.getNumOfChannel();
		}


		/**
		 * Equal exactly when the channel counts match.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Audio)) return false;
			final Audio other = (Audio) o;
			if (this.getNumOfChannel() != other.getNumOfChannel()) return false;
			return true;
		}


		public int getNumOfChannel() {
			return this.mNumOfChannel;
		}


		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getNumOfChannel();
			return result;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.Audio(mNumOfChannel=" + this.getNumOfChannel() + ")";
		}
	}


	/**
	 * Immutable manufacturer, model name and serial number; equals and hashCode accept null in any
	 * of them.
	 */
	public static final class Device implements Serializable {

		private static final Logger2 log = LoggerFactory.getLogger(Device.class);

		private final String mManufacturer;
		private final String mModelName;
		private final String mSerialNumber;

		public Device(String manufacturer, String modelName, String serialNo) {
			this.mManufacturer = manufacturer;
			this.mModelName = modelName;
			this.mSerialNumber = serialNo;
		}

		public Device(Device other) {
			this.mManufacturer = other.getManufacturer();
			this.mModelName = other.getModelName();
			this.mSerialNumber = other.getSerialNumber();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof Device)) return false;
			final Device other = (Device) o;
			final Object this$mManufacturer = this.getManufacturer();
			final Object other$mManufacturer = other.getManufacturer();
			if (this$mManufacturer == null ? other$mManufacturer != null : !this$mManufacturer.equals(other$mManufacturer))
				return false;
			final Object this$mModelName = this.getModelName();
			final Object other$mModelName = other.getModelName();
			if (this$mModelName == null ? other$mModelName != null : !this$mModelName.equals(other$mModelName))
				return false;
			final Object this$mSerialNumber = this.getSerialNumber();
			final Object other$mSerialNumber = other.getSerialNumber();
			if (this$mSerialNumber == null ? other$mSerialNumber != null : !this$mSerialNumber.equals(other$mSerialNumber))
				return false;
			return true;
		}


		public String getManufacturer() {
			return this.mManufacturer;
		}


		public String getModelName() {
			return this.mModelName;
		}


		public String getSerialNumber() {
			return this.mSerialNumber;
		}


		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $mManufacturer = this.getManufacturer();
			result = result * PRIME + ($mManufacturer == null ? 43 : $mManufacturer.hashCode());
			final Object $mModelName = this.getModelName();
			result = result * PRIME + ($mModelName == null ? 43 : $mModelName.hashCode());
			final Object $mSerialNumber = this.getSerialNumber();
			result = result * PRIME + ($mSerialNumber == null ? 43 : $mSerialNumber.hashCode());
			return result;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.Device(mManufacturer=" + this.getManufacturer() + ", mModelName=" + this.getModelName() + ", mSerialNumber=" + this.getSerialNumber() + ")";
		}
	}


	/**
	 * Immutable GPS position held as five strings, built either from decimal degrees or from XML
	 * Item elements.
	 */
	public static final class ExifGPS implements Serializable {

		private static final long serialVersionUID = 327075093877016453L;

		private final String mVersionID;
		private final String mLatitudeRef;
		private final String mLatitude;
		private final String mLongitudeRef;
		private final String mLongitude;


	    public String getLatitude() {
	        return this.mLatitude;
	    }


	    public String getLatitudeRef() {
	        return this.mLatitudeRef;
	    }


	    public String getLongitude() {
	        return this.mLongitude;
	    }


	    public String getLongitudeRef() {
	        return this.mLongitudeRef;
	    }


	    /**
	     * Formats a latitude as "degrees:minutes:seconds".
	     */
	    private static String getLatitude(final double latitude) {

	        // For 35.681236: degree 35, minutes 0.681236 × 60 = 40.87416 truncated to 40, seconds
	        // 0.87416 × 60 = 52.4496 rounded to 52.450, giving "35:40:52.450"; the sign is dropped
	        // because getLatitudeRef carries it.
	        int degree = degToDegree(latitude);
	        int min = (int) degToMin(latitude);

	        // Round the seconds before formatting them
	        BigDecimal bd = new BigDecimal(degToSec(latitude));
	        // The BigDecimal holds the exact binary value of the double before rounding.
	        bd = bd.setScale(SCALE_SEC, RoundingMode.HALF_UP);

	        double sec = bd.doubleValue();
	        // Locale.US keeps the decimal separator a dot whatever the device locale; minutes and
	        // seconds are not zero-padded.
	        DecimalFormat format = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
	        String result = degree + ":" + min + ":" + format.format(sec);

	        getLog().debug("getLatitude : result = " + result);

			return result;
	    }

	    /**
	     * Returns "N" for a positive latitude, otherwise "S".
	     */
	    private static String getLatitudeRef(final double latitude) {
	        // Zero is not positive, so a latitude of 0.0 gives "S".
	        String result = latitude > 0.0 ? "N" : "S";
	        return result;
	    }


	    /**
	     * Formats a longitude as "degrees:minutes:seconds".
	     */
	    private static String getLongitude(final double longitude) {
	        // Same steps as for latitude: -139.767125 gives 139, then 46.0275 minutes truncated to
	        // 46, then 1.65 seconds, producing "139:46:1.650".
	        int degree = degToDegree(longitude);
	        int min = (int) degToMin(longitude);

	        // Round the seconds before formatting them
	        BigDecimal bd = new BigDecimal(degToSec(longitude));
	        bd = bd.setScale(SCALE_SEC, RoundingMode.HALF_UP);

	        double sec = bd.doubleValue();
	        DecimalFormat format = new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.US));
	        String result = degree + ":" + min + ":" + format.format(sec);

	        getLog().debug("getLongitude : result = " + result);

			return result;
	    }

	    /**
	     * Returns "E" for a positive longitude, otherwise "W".
	     */
	    private static String getLongitudeRef(final double longitude) {
	        // A longitude of 0.0 gives "W".
	        String result = longitude > 0.0 ? "E" : "W";
	        return result;
	    }

		public ExifGPS(String versionID, String latitudeRef, String latitude, String longitudeRef, String longitude) {
			// Stores the strings as given, with nothing parsed or checked.
			this.mVersionID = versionID;
			this.mLatitudeRef = latitudeRef;
			this.mLatitude = latitude;
			this.mLongitudeRef = longitudeRef;
			this.mLongitude = longitude;
		}


		private ExifGPS(ExifGPS other) {
			this.mVersionID		= other.getVersionID();
			this.mLatitudeRef	= other.getLatitudeRef();
			this.mLatitude		= other.getLatitude();
			this.mLongitudeRef	= other.getLongitudeRef();
			this.mLongitude		= other.getLongitude();
        }


		/**
		 * Builds the GPS values from a latitude and a longitude in degrees.
		 */
		public ExifGPS(double latitude, double longitude) {
			// Turns signed decimal degrees into reference letters and degree:minute:second
			// strings.
			this.mVersionID		= VALUE_VERSION_ID_VALUE;
			this.mLatitudeRef	= ExifGPS.getLatitudeRef(latitude);
			this.mLatitude		= ExifGPS.getLatitude(latitude);
			this.mLongitudeRef	= ExifGPS.getLongitudeRef(longitude);
			this.mLongitude		= ExifGPS.getLongitude(longitude);
		}


		/**
		 * Reads the GPS values from the Item elements of the ExifGPS group.
		 */
		private ExifGPS(List<XmlElement> list) {
			// Each field looks up its own Item by name, so Item order does not matter, and a
			// missing Item leaves its field null.
			this.mVersionID 	= getAttributeValue(list, VALUE_ACQUISITION_RECORD_GROUP_VERSION_ID);
			this.mLatitudeRef 	= getAttributeValue(list, VALUE_ACQUISITION_RECORD_GROUP_LATITUDE_REF);
			this.mLatitude 		= getAttributeValue(list, VALUE_ACQUISITION_RECORD_GROUP_LATITUDE);
			this.mLongitudeRef 	= getAttributeValue(list, VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE_REF);
			this.mLongitude 	= getAttributeValue(list, VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE);
		}

		/**
		 * Static entry point for getXmlData; exifGPS must not be null.
		 */
		static XmlElement toXmlDataElement(ExifGPS exifGPS, XmlDocument document) {
			return exifGPS.getXmlDataElement(document);
		}


	    private static int degToDegree(double value) {
	        // Truncates the magnitude to whole degrees; -35.68 gives 35.
	        return (int) Math.abs(value);
	    }


	    /**
	     * Fractional part of the degrees, as minutes.
	     */
	    private static double degToMin(double value) {
	        int degree = degToDegree(Math.abs(value));
	        // Magnitude minus whole degrees, times 60; 35.5 gives 30.0.
	        double result = (Math.abs(value) - degree) * DMS_COEFFICIENT;
	        return result;
	    }


	    /**
	     * Fractional part of the minutes, as seconds.
	     */
	    private static double degToSec(double value) {
	        double min = degToMin(value);
	        // Fraction of the minutes times 60; minutes of 40.87416 give 52.4496 seconds.
	        double result = (min - (int) min) * DMS_COEFFICIENT;
	        return result;
	    }


		/**
		 * Returns the value of the Item whose name matches, or null.
		 */
		private static String getAttributeValue(List<XmlElement> list, String name) {
			String retValue = null;

			// The first match wins, and a null list throws NullPointerException; name.equals
			// tolerates Items that have no name attribute.
			for ( XmlElement e :  list) {
				if (name.equals(e.getAttribute(ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME))) {
					retValue = e.getAttribute(ATTRIBUTE_COMMON_VALUE);
					break;
				}
			}
			return retValue;
		}


		/**
		 * Builds AcquisitionRecord, then a Group named ExifGPS, then five Items with name and
		 * value attributes, in the order VersionID, LatitudeRef, Latitude, LongitudeRef,
		 * Longitude.
		 */
		private XmlElement getXmlDataElement(XmlDocument document) {
			XmlElement acquisitionRecordElement = null;
			XmlElement groupElement = null;
			XmlElement versionIdElement = null;
			XmlElement latitudeRefElement = null;
			XmlElement latitudeElement = null;
			XmlElement longitudeRefElement = null;
			XmlElement longitudeElement = null;

			// AcquisitionRecord tag
			acquisitionRecordElement = document.new XmlElement();
			acquisitionRecordElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD);

			groupElement = document.new XmlElement();
			groupElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP);
			groupElement.addAttribute(groupElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, XDCAMPocketMeta.VALUE_ACQUISITION_RECORD_GROUP_NAME));

			// VersionID item
			versionIdElement = document.new XmlElement();
			versionIdElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
			versionIdElement.addAttribute(versionIdElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, VALUE_ACQUISITION_RECORD_GROUP_VERSION_ID));
			versionIdElement.addAttribute(versionIdElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mVersionID));
			groupElement.addChild(versionIdElement);


			// LatitudeRef item
			latitudeRefElement = document.new XmlElement();
			latitudeRefElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
			latitudeRefElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, VALUE_ACQUISITION_RECORD_GROUP_LATITUDE_REF));
			latitudeRefElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mLatitudeRef));
			groupElement.addChild(latitudeRefElement);

			// Latitude item
			latitudeElement = document.new XmlElement();
			latitudeElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
			latitudeElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, VALUE_ACQUISITION_RECORD_GROUP_LATITUDE));
			latitudeElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mLatitude));
			groupElement.addChild(latitudeElement);


			// LongitudeRef item
			longitudeRefElement = document.new XmlElement();
			longitudeRefElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
			longitudeRefElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE_REF));
			longitudeRefElement.addAttribute(latitudeRefElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mLongitudeRef));
			groupElement.addChild(longitudeRefElement);

			// Longitude item
			longitudeElement = document.new XmlElement();
			longitudeElement.setName(XDCAMPocketMeta.ELEMENT_ACQUISITION_RECORD_GROUP_ITEM);
			longitudeElement.addAttribute(latitudeElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_ACQUISITION_RECORD_GROUP_NAME, VALUE_ACQUISITION_RECORD_GROUP_LONGITUDE));
			longitudeElement.addAttribute(latitudeElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_COMMON_VALUE, this.mLongitude));
			groupElement.addChild(longitudeElement);

			acquisitionRecordElement.addChild(groupElement);

			return acquisitionRecordElement;
		}


		@Override
		public boolean equals(Object o) {
			// Compares the five stored strings, so two positions match only when their formatted
			// text is identical, not when they are numerically close.
			if (o == this) return true;
			if (!(o instanceof ExifGPS)) return false;
			final ExifGPS other = (ExifGPS) o;
			final Object this$mVersionID = this.getVersionID();
			final Object other$mVersionID = other.getVersionID();
			if (this$mVersionID == null ? other$mVersionID != null : !this$mVersionID.equals(other$mVersionID))
				return false;
			final Object this$mLatitudeRef = this.getLatitudeRef();
			final Object other$mLatitudeRef = other.getLatitudeRef();
			if (this$mLatitudeRef == null ? other$mLatitudeRef != null : !this$mLatitudeRef.equals(other$mLatitudeRef))
				return false;
			final Object this$mLatitude = this.getLatitude();
			final Object other$mLatitude = other.getLatitude();
			if (this$mLatitude == null ? other$mLatitude != null : !this$mLatitude.equals(other$mLatitude))
				return false;
			final Object this$mLongitudeRef = this.getLongitudeRef();
			final Object other$mLongitudeRef = other.getLongitudeRef();
			if (this$mLongitudeRef == null ? other$mLongitudeRef != null : !this$mLongitudeRef.equals(other$mLongitudeRef))
				return false;
			final Object this$mLongitude = this.getLongitude();
			final Object other$mLongitude = other.getLongitude();
			if (this$mLongitude == null ? other$mLongitude != null : !this$mLongitude.equals(other$mLongitude))
				return false;
			return true;
		}


		public String getVersionID() {
			return this.mVersionID;
		}


		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			final Object $mVersionID = this.getVersionID();
			result = result * PRIME + ($mVersionID == null ? 43 : $mVersionID.hashCode());
			final Object $mLatitudeRef = this.getLatitudeRef();
			result = result * PRIME + ($mLatitudeRef == null ? 43 : $mLatitudeRef.hashCode());
			final Object $mLatitude = this.getLatitude();
			result = result * PRIME + ($mLatitude == null ? 43 : $mLatitude.hashCode());
			final Object $mLongitudeRef = this.getLongitudeRef();
			result = result * PRIME + ($mLongitudeRef == null ? 43 : $mLongitudeRef.hashCode());
			final Object $mLongitude = this.getLongitude();
			result = result * PRIME + ($mLongitude == null ? 43 : $mLongitude.hashCode());
			return result;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.ExifGPS(mVersionID=" + this.getVersionID() + ", mLatitudeRef=" + this.getLatitudeRef() + ", mLatitude=" + this.getLatitude() + ", mLongitudeRef=" + this.getLongitudeRef() + ", mLongitude=" + this.getLongitude() + ")";
		}
	}


	/**
	 * One LTC change row holding a frame count, a status and a value; its constructors are
	 * private, so instances are created only inside XDCAMPocketMeta.
	 */
	public static final class LtcChange implements Serializable {

		private static final long serialVersionUID = 7446889322323133044L;
		private static final Logger2 log = LoggerFactory.getLogger(LtcChange.class);

		private final int mFrameCount;
		private final String mStatus;
		private final String mValue;

		private LtcChange(int frameCount, String status, String value) {
			this.mFrameCount = frameCount;
			this.mStatus = status;
			this.mValue = value;
		}

		private LtcChange(LtcChange other) {
			this.mFrameCount	= other.getFrameCount();
			this.mStatus		= other.getStatus();
			this.mValue			= other.getValue();
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (!(o instanceof LtcChange)) return false;
			final LtcChange other = (LtcChange) o;
			// Equal when the frame count, status and value all match, with null-aware string
			// comparison.
			if (this.getFrameCount() != other.getFrameCount()) return false;
			final Object this$mStatus = this.getStatus();
			final Object other$mStatus = other.getStatus();
			if (this$mStatus == null ? other$mStatus != null : !this$mStatus.equals(other$mStatus)) return false;
			final Object this$mValue = this.getValue();
			final Object other$mValue = other.getValue();
			if (this$mValue == null ? other$mValue != null : !this$mValue.equals(other$mValue)) return false;
			return true;
		}


		public int getFrameCount() {
			return this.mFrameCount;
		}


		public String getStatus() {
			return this.mStatus;
		}


		public String getValue() {
			return this.mValue;
		}

		/**
		 * Writes frameCount as decimal text and status and value as stored.
		 */
		public XmlElement getXmlDataElement(XmlDocument document) {
			XmlElement ltcChangeElement = null;

			ltcChangeElement = document.new XmlElement();
			ltcChangeElement.setName(XDCAMPocketMeta.ELEMENT_LTC_CHANGE);
			ltcChangeElement.addAttribute(ltcChangeElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_LTC_CHANGE_FRAME_COUNT, Integer.toString(this.mFrameCount)));
			ltcChangeElement.addAttribute(ltcChangeElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_LTC_CHANGE_STATUS, this.mStatus));
			ltcChangeElement.addAttribute(ltcChangeElement.new XmlAttribute(null, XDCAMPocketMeta.ATTRIBUTE_LTC_CHANGE_VALUE, this.mValue));
	        return ltcChangeElement;
	    }

		@Override
		public int hashCode() {
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + this.getFrameCount();
			final Object $mStatus = this.getStatus();
			result = result * PRIME + ($mStatus == null ? 43 : $mStatus.hashCode());
			final Object $mValue = this.getValue();
			result = result * PRIME + ($mValue == null ? 43 : $mValue.hashCode());
			return result;
		}


		@Override
		public String toString() {
			return "XDCAMPocketMeta.LtcChange(mFrameCount=" + this.getFrameCount() + ", mStatus=" + this.getStatus() + ", mValue=" + this.getValue() + ")";
		}
	}

	/**
	 * Package-level access to the outer logger, which ExifGPS's static formatting helpers use for
	 * their debug output.
	 */
	static Logger2 getLog() {
		return log;
	}
}
