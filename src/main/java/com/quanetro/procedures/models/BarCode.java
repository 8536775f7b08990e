package com.quanetro.procedures.models;

/**
 * A procedure step that adds barcode text and an optional image to the common fields of BaseClass.
 */
public class BarCode extends BaseClass {

	/**
	 * Barcode, ImageUrl and ImageData all start as null, so readers must handle a barcode step
	 * that holds no value and no image.
	 */
	private String Barcode = null;
	private String ImageUrl = null;
	private String ImageData = null;

	/**
	 * @return the barcode
	 */
	public String getBarcode() {
		return this.Barcode;
	}

	/**
	 * @param value the barcode to set
	 */
	public void setBarcode(String value) {
		this.Barcode = value;
	}
	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return this.ImageUrl;
	}

	/**
	 * @param value the imageUrl to set
	 */
	public void setImageUrl(String value) {
		this.ImageUrl = value;
	}
	
	/**
	 * @return the image
	 */
	public String getImageData() {
		return this.ImageData;
	}

	/**
	 * @param value the image to set
	 */
	public void setImageData(String value) {
		this.ImageData = value;
	}

}
