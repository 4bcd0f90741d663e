/*
 * Converts an image file or byte array into a one-bit dot pattern, packed eight dots to each int
 * entry. Each public method loads the image and scales it to the requested width, or to the
 * image's own width, capped at maxSize. It then draws the image into an RGB buffer whose raster,
 * sample model and data buffer are kept in fields of this instance, where getPixel reads them.
 * bitmapHandling dithers by error diffusion and packs columns of eight vertical dots, while both
 * bitmapBigHandling overloads threshold each pixel and pack rows of eight horizontal dots. Loop
 * counters and scaled sizes are instance fields, so calls on one instance share them.
 */
package com.elvomex.jpos;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

public class SEWOOImage {


        int bitmapfilesize;
        int bitmapwidth;
        int bitmapheight;
        int bitmapimageSize;
        int bitmapfileoffset;
        int bitmapfilePaletSize;
        int index;
        int width=0;
	
	int			byteRequiredInWidth=0;
	int			byteRequiredInHeight=0;
	
	int			totalsize=0;
		
	int			height=0;
	int			noOfPalBytes=0;
	int			WHITEPIX=0,BLACKPIX=1;
	int			RED,GREEN,BLUE;
	int			lastArray[];
	int			GrayScaleArray[][];
	int			ErrorDiffusionTempArray[][];
	byte			ErrorDiffusionArray[][];
	BufferedImage 			image=null;
	
	WritableRaster writableRaster;
	SampleModel sampleModel;
	DataBuffer dataBuffer;
	int xsize;
	BufferedImage thumb=null;
	
	int 			pixelValues[];
	int 			cvtWidth;
	int 			cvtHeight;
	
	int 			imagewidth;
	
	/**
	 * 42 is the sum of the diffusion weights: 8 and 4 on the same row, 2+4+8+4+2 on the next row
	 * and 1+2+4+2+1 on the row after.
	 */
	int TotalCoeffSum=42,x,y,i;
	long error,nlevel,coeff,bright;
	int level;
        
        
          /**
           * Returns a fresh array owned by the local bmp instance and writes the scaled width and
           * height into widthHeigth, which needs at least two slots.
           */
          public int[] bitmapHandling(String bitmapFileName,int width,int widthHeigth[],boolean IsThermalPrinter, int maxSize) throws Exception
	{   
		
                SEWOOImage bmp = new SEWOOImage();
                RenderedOp rOp = JAI.create("fileload", bitmapFileName);
                BufferedImage image =rOp.getAsBufferedImage();
		
		double scale;
		
		// A width below 4 means the image keeps its own width, still capped at maxSize.
		if(width<4){
			scale=1.0;
			if(image.getWidth(null)>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=image.getWidth(null);
			}
			scale=(double)imagewidth/image.getWidth(null);
		}else{
			if(width>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=width;
			}
			scale=(double)imagewidth/image.getWidth(null);
		}
		
		
		cvtHeight=0;
		cvtWidth=0;
		
		// Both sides use the same factor, so the aspect ratio holds: an 800x400 image with width 0
		// and maxSize 400 gives scale 0.5 and a 400x200 result.
		cvtWidth=(int)(scale*image.getWidth(null));
		cvtHeight=(int)(scale*image.getHeight(null));
		
		// TYPE_INT_RGB, so getPixel yields {R, G, B}.
		thumb = new BufferedImage(cvtWidth,cvtHeight,BufferedImage.TYPE_INT_RGB);
	 
		Graphics2D g2=thumb.createGraphics();
		g2.drawImage(image,0,0,cvtWidth,cvtHeight,null);
		g2.dispose();
				
		writableRaster = thumb.getRaster();
		sampleModel = thumb.getSampleModel();
		dataBuffer =writableRaster.getDataBuffer();
		
		widthHeigth[0] =cvtWidth;
		widthHeigth[1] =cvtHeight;
                
                // Rounds up to whole bytes, so a width of 200 gives 25 and a width of 201 gives
                // 26.
                bmp.byteRequiredInWidth=(cvtWidth/8);
                if(cvtWidth%8!=0){
                        bmp.byteRequiredInWidth++;
                }
                bmp.byteRequiredInHeight=(cvtHeight/8);
                if(cvtHeight%8!=0){
                        bmp.byteRequiredInHeight++;
                }
		
		// Both sides are padded to multiples of 8. The temp array has 4 extra rows and columns so
		// that writes at x+2 and y+2 stay in bounds.
		bmp.GrayScaleArray=new int[bmp.byteRequiredInHeight*8][bmp.byteRequiredInWidth*8];
		bmp.ErrorDiffusionTempArray=new int[bmp.byteRequiredInHeight*8+4][bmp.byteRequiredInWidth*8+4];
		
		int tempInt=0,count=0;
		int mid_res=0;
		// Grayscale values used as input for the error diffusion
		for (x=0; x<bmp.byteRequiredInWidth*8; x++){
			for (y=0; y<bmp.byteRequiredInHeight*8; y++){
				if(x<cvtWidth && y<cvtHeight){
					pixelValues = getPixel(x,y);
					// The weights 30, 59 and 11 sum to 100, so dividing by 100 keeps the gray
					// value in 0..255.
					tempInt=(pixelValues[2]*11)+(pixelValues[1]*59)+(pixelValues[0]*30);
					mid_res=tempInt/100;
					bmp.GrayScaleArray[y][x]= mid_res;
					bmp.ErrorDiffusionTempArray[y][x]= mid_res;
				}else{
					// Padding cells are gray 0; the packing loop never copies their dots.
					bmp.GrayScaleArray[y][x]= 0;
					bmp.ErrorDiffusionTempArray[y][x]= 0;
				}
			}
		
		}
		
		
		bmp.ErrorDiffusionArray=new byte [bmp.byteRequiredInHeight*8][bmp.byteRequiredInWidth*8];
		
		bright= 128;
		
		// Spread the quantization error to the neighbouring pixels; the weights sum to TotalCoeffSum
		for (y=0; y<bmp.byteRequiredInHeight*8; y++){
			for (x=0; x<bmp.byteRequiredInWidth*8; x++){
				level= bmp.ErrorDiffusionTempArray[y][x];
				// Gray above 128 becomes a white dot (0), and 128 or below becomes a black dot
				// (1).
				if(level>bright){
					bmp.ErrorDiffusionArray[y][x]=(byte)0;
					// The error is what the chosen dot leaves over. Gray 200 becomes white with
					// error -55, and gray 100 becomes black with error 100.
					error=level-255;
				}else{
					bmp.ErrorDiffusionArray[y][x]=(byte)1;
					error=level;
				}
				
				// Java integer division truncates toward zero, so error 100 adds 800/42 = 19 to
				// the right neighbour and error -55 adds -440/42 = -10. The result is clamped to
				// 0..255.
				nlevel=bmp.ErrorDiffusionTempArray[y][x+1]+(8*error)/TotalCoeffSum;
				level=Math.min(255,Math.max(0,(int)nlevel));
				bmp.ErrorDiffusionTempArray[y][x+1]= level;
				
				nlevel=bmp.ErrorDiffusionTempArray[y][x+2]+(4*error)/TotalCoeffSum;
				level=Math.min(255,Math.max(0,(int)nlevel));
				bmp.ErrorDiffusionTempArray[y][x+2]= level;
				
				for( i=-2;i<3;i++){
					switch(i){
						case -2:
							coeff=2;
							break;
						case -1:
							coeff=4;
							break;
						case 0:
							coeff=8;
							break;
						case 1:
							coeff=4;
							break;
						case 2:
							coeff=2;
							break;
					}
						
					// Only the left edge needs a guard, because the padding absorbs writes past
					// the right and bottom edges.
					if(x+i>=0){
						nlevel=bmp.ErrorDiffusionTempArray[y+1][x+i]+(coeff*error)/TotalCoeffSum;
						level=Math.min(255,Math.max(0,(int)nlevel));
						bmp.ErrorDiffusionTempArray[y+1][x+i]= level;
					}
				}
				
				
				for( i=-2;i<3;i++){
					switch(i){
						case -2:
							coeff=1;
							break;
						case -1:
							coeff=2;
							break;
						case 0:
							coeff=4;
							break;
						case 1:
							coeff=2;
							break;
						case 2:
							coeff=1;
							break;
					}
						
					if(x+i>=0){
						nlevel=bmp.ErrorDiffusionTempArray[y+2][x+i]+(coeff*error)/TotalCoeffSum;
						level=Math.min(255,Math.max(0, (int)nlevel));
						bmp.ErrorDiffusionTempArray[y+2][x+i]= level;
					}
				} 
				
			}
		
		}
		
		
		// One entry for each group of eight vertical dots in each padded column.
		bmp.lastArray=new int[(bmp.byteRequiredInHeight*bmp.byteRequiredInWidth)*8]; 
		
		count=0;
		x=0;
		// Packing goes column by column, top to bottom. The dot at (x, y) lands in entry
		// x*byteRequiredInHeight + y/8, with the topmost of each group of eight in bit 128.
		for (x=0; x<bmp.byteRequiredInWidth*8; x++){
			int mask=128;
			y=0;
			for (y=0; y<bmp.byteRequiredInHeight*8; y++)
			{
				// Padding dots are dithered to 1 but skipped here, so their bits stay 0.
				if(x<cvtWidth && y<cvtHeight){
					if(bmp.ErrorDiffusionArray[y][x]>0)
					{
						bmp.lastArray[count]|=mask;
					}
				}
				// After eight shifts the mask reaches 0; the entry is then complete and the mask
				// restarts at 128.
				mask=(byte)(mask>>1);
				if(mask==0){
					mask=128;
					count++;    
				}
			}
		}
		
		return bmp.lastArray;
	}

        
        /**
         * Unlike bitmapHandling, this packs rows, not columns, and does no dithering. Each row
         * fills byteRequiredInWidth entries with its leftmost dot in bit 128.
         */
        public int[] bitmapBigHandling(String bitmapFileName,int width,int widthHeigth[],boolean IsThermalPrinter, int maxSize) throws Exception
	{   
		
                SEWOOImage bmp = new SEWOOImage();
                RenderedOp rOp = JAI.create("fileload", bitmapFileName);
                BufferedImage image =rOp.getAsBufferedImage();
		
		double scale;
		
		if(width<4){
			scale=1.0;
			if(image.getWidth(null)>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=image.getWidth(null);
			}
			scale=(double)imagewidth/image.getWidth(null);
		}else{
			if(width>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=width;
			}
			scale=(double)imagewidth/image.getWidth(null);
		}
		
		cvtHeight=0;
		cvtWidth=0;
		
		cvtWidth=(int)(scale*image.getWidth(null));
		cvtHeight=(int)(scale*image.getHeight(null));
		
		thumb = new BufferedImage(cvtWidth,cvtHeight,BufferedImage.TYPE_INT_RGB);
	 
		Graphics2D g2=thumb.createGraphics();
		g2.drawImage(image,0,0,cvtWidth,cvtHeight,null);
		g2.dispose();
				
		writableRaster = thumb.getRaster();
		sampleModel = thumb.getSampleModel();
		dataBuffer =writableRaster.getDataBuffer();
		
		widthHeigth[0] =cvtWidth;
		widthHeigth[1] =cvtHeight;
                
                bmp.byteRequiredInWidth=(cvtWidth/8);
                if(cvtWidth%8!=0){
                        bmp.byteRequiredInWidth++;
                }
                // The height is not rounded up; only the width is padded to whole bytes.
                bmp.byteRequiredInHeight=(cvtHeight);
		
		bmp.lastArray=new int[(bmp.byteRequiredInHeight*bmp.byteRequiredInWidth)*8]; 
		int count=0;
		int tempInt=0;
		for (y=0; y<bmp.byteRequiredInHeight; y++){
			int mask=128;
			for (x=0; x<bmp.byteRequiredInWidth*8; x++){
				if(x<cvtWidth && y<cvtHeight){

					pixelValues = getPixel(x,y);
					tempInt=(pixelValues[0]*30)+(pixelValues[1]*59)+(pixelValues[2]*11);
					 
			                // 12800 is 128 times the weight sum of 100, so a pixel is black when
			                // its gray value is below 128.
			                if(tempInt<12800)  {
			                       bmp.lastArray[count]|=mask;
			                }  
				}
				mask=(byte)(mask>>1);
				// Each row's length is a multiple of 8, so the mask returns to 128 at every row
				// end and rows never share an entry.
				if(mask==0){
					mask=128;
					count++;    
				}
			}
		}
		
		return bmp.lastArray;
	}
	
	
	
        /**
         * Same as the file overload, but it decodes the bytes with ImageIO. ImageIO.read returns
         * null when no reader accepts the format, and getWidth then throws NullPointerException.
         */
        public int[] bitmapBigHandling(byte[] originalData,int width,int widthHeigth[],boolean IsThermalPrinter,int maxSize) throws Exception
	{   
		// Reading the image from the given bytes
		InputStream in = new ByteArrayInputStream(originalData);
		BufferedImage image= ImageIO.read(in);
                
                SEWOOImage bmp = new SEWOOImage();
		
		double scale;
		
		if(width<4){
			scale=1.0;
			if(image.getWidth(null)>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=image.getWidth(null);
			}
			scale=(double)imagewidth/image.getWidth(null);
		}else{
			if(width>maxSize){
				imagewidth=maxSize;
			}else{
				imagewidth=width;
			}
			scale=(double)imagewidth/image.getWidth(null);
		}
		
		cvtHeight=0;
		cvtWidth=0;
		
		cvtWidth=(int)(scale*image.getWidth(null));
		cvtHeight=(int)(scale*image.getHeight(null));
		
		thumb = new BufferedImage(cvtWidth,cvtHeight,BufferedImage.TYPE_INT_RGB);
	 
		Graphics2D g2=thumb.createGraphics();
		g2.drawImage(image,0,0,cvtWidth,cvtHeight,null);
		g2.dispose();
				
		writableRaster = thumb.getRaster();
		sampleModel = thumb.getSampleModel();
		dataBuffer =writableRaster.getDataBuffer();
		
		widthHeigth[0] =cvtWidth;
		widthHeigth[1] =cvtHeight;
                
                bmp.byteRequiredInWidth=(cvtWidth/8);
                if(cvtWidth%8!=0){
                        bmp.byteRequiredInWidth++;
                }
                bmp.byteRequiredInHeight=(cvtHeight);
		
		bmp.lastArray=new int[(bmp.byteRequiredInHeight*bmp.byteRequiredInWidth)*8]; 
		int count=0;
		int tempInt=0;
		for (y=0; y<bmp.byteRequiredInHeight; y++){
			int mask=128;
			for (x=0; x<bmp.byteRequiredInWidth*8; x++){
				if(x<cvtWidth && y<cvtHeight){
					pixelValues = getPixel(x,y);
					tempInt=(pixelValues[0]*30)+(pixelValues[1]*59)+(pixelValues[2]*11);
					
			                if(tempInt<12800)  {
			                       bmp.lastArray[count]|=mask;
			                }
				}
				mask=(byte)(mask>>1);
				if(mask==0){
					mask=128;
					count++;    
				}
			}
		}	 
		
		return bmp.lastArray;
	}
	
	
	/**
	 * Reads from the sampleModel and dataBuffer fields that the last handling call set on this
	 * instance. On any exception it prints the coordinates and returns null.
	 */
	public int[] getPixel(int xPos, int yPos) {
			
				try{
					return sampleModel.getPixel(xPos,yPos,(int[])null,dataBuffer);
					
					
				}catch(Exception e){
					System.out.println("Oops i="+xPos+" j="+yPos);
					return null;
				}
			}
	

}
