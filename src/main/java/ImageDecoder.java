/*
 * Decodes a JPEG byte array into an MIDP Image. decode walks the markers and hands each table or
 * frame header to its reader, which fills the quantisation, Huffman and per-component arrays that
 * a scan then uses. readScan sends every block through decodeBlock into one byte plane per
 * component, sized from the frame's MCU grid, and toRGB samples those planes into packed RGB
 * pixels. The read state (pos, bitBuffer, bitCount) is shared by every step, so tables and frame
 * must be read before a scan, and one decoder serves one image.
 */
import javax.microedition.lcdui.Image;

/**
 * Software decoder for baseline JPEG, used when the phone's own decoder is off or fails: DQT, DHT,
 * SOF0/SOF1, DRI with restart markers and SOS, Huffman decoding, dequantisation and IDCT for one or
 * three components with the sampling factors the file gives, then YCbCr to RGB.
 */
public class ImageDecoder {

  /**
   * Maps the k-th coefficient, in the order the file codes them, to its row-major index
   * (row*8+column) in the 8x8 block; decodeBlock uses it to place each AC value.
   */
  private static final int[] ZIGZAG={0,1,8,16,9,2,3,10,17,24,32,25,18,11,4,5,12,19,26,33,40,48,
      41,34,27,20,13,6,7,14,21,28,35,42,49,56,57,50,43,36,29,22,15,23,30,37,44,51,58,59,52,45,38,
      31,39,46,53,60,61,54,47,55,62,63};

  /*COS[x*8+u] is C(u)/2*cos((2x+1)u*pi/16), the IDCT basis*/
  private static final float[] COS=new float[64];
  static {
    for(int x=0;x<8;x++) {
      for(int u=0;u<8;u++) {
        COS[x*8+u]=(float)((u==0?Math.sqrt(0.5):1)*Math.cos((2*x+1)*u*Math.PI/16)/2);
      }
    }
  }

  /**
   * pos is the read position shared by every reader; bitBuffer holds the current entropy byte and
   * bitCount the bits of it not yet used.
   */
  private byte[] data;
  private int pos;
  private int bitBuffer, bitCount;

  /**
   * Dequantisation tables by the low two bits of the DQT id, each kept in the file's coded order.
   */
  private int[][] quant=new int[4][];
  /*Huffman tables: 0-3 DC, 4-7 AC*/
  private int[][] maxCode=new int[8][];
  private int[][] valOffset=new int[8][];
  private int[][] huffVal=new int[8][];

  /**
   * hMax and vMax start at 1 and only grow as readFrame meets larger sampling factors;
   * restartInterval counts MCUs and stays 0 when no DRI segment is seen.
   */
  private int width, height, hMax=1, vMax=1, mcusX, mcusY, restartInterval;
  private int components;
  /**
   * Per-component arrays indexed by position in the frame header: id, sampling factors, quant
   * table, DC and AC selectors set by the scan, DC predictor and plane row stride in bytes.
   */
  private int[] compId, compH, compV, compQ, compDc, compAc, compPred, compStride;
  private byte[][] planes;

  /**
   * Scratch buffers reused for every block: row-major coefficients and the IDCT's row results.
   */
  private int[] coef=new int[64];
  private float[] tmp=new float[64];

  public ImageDecoder(byte[] data) {
    this.data=data;
  }

  public Image decode() {
    // Starts after the two SOI bytes; bytes that are not 0xff are skipped, which also lets the
    // loop find the next marker after a segment.
    pos=2;
    while(pos<data.length) {
      if((data[pos++]&0xff)!=0xff) {
        continue;
      }
      int marker=data[pos]&0xff;
      // Fill bytes, stuffed zeros, RSTn and SOI have no segment.
      if(marker==0xff||marker==0||(marker>=0xd0&&marker<=0xd8)) {
        continue;
      }
      if(marker==0xd9) {
        break;
      }
      pos++;
      // end bounds the segment for the table readers; after any non-scan segment pos moves there
      // and the 0xff search resumes.
      int end=pos-2+readShort();
      if(marker==0xdb) {
        readQuantTables(end);
      } else if(marker==0xc4) {
        readHuffmanTables(end);
      } else if(marker==0xc0||marker==0xc1) {
        readFrame();
      } else if(marker==0xdd) {
        restartInterval=readShort();
      } else if(marker==0xda) {
        // readScan leaves pos after the entropy data, so the loop goes on from there; the SOS
        // length covers only the header.
        readScan();
        continue;
      }
      pos=end;
    }
    // Width and height come from the last frame header; with false the alpha byte is ignored.
    return Image.createRGBImage(toRGB(),width,height,false);
  }

  /**
   * Drops the large arrays so they can be collected once the Image is made.
   */
  public void release() {
    data=null;
    planes=null;
    quant=null;
    maxCode=null;
    valOffset=null;
    huffVal=null;
  }

  private int readShort() {
    pos+=2;
    return ((data[pos-2]&0xff)<<8)|(data[pos-1]&0xff);
  }

  /**
   * A DQT segment may hold several tables; the high nibble of each id byte picks 8-bit (0) or
   * 16-bit entries, the low two bits the slot.
   */
  private void readQuantTables(int end) {
    while(pos<end) {
      int t=data[pos++]&0xff;
      int[] q=new int[64];
      for(int k=0;k<64;k++) {
        q[k]=(t>>4)==0?data[pos++]&0xff:readShort();
      }
      quant[t&3]=q;
    }
  }

  private void readHuffmanTables(int end) {
    while(pos<end) {
      int t=data[pos++]&0xff;
      // DC classes (high nibble 0) land in slots 0-3 and AC classes in 4-7, so decodeBlock reads
      // AC tables as 4+selector.
      int id=(t>>4)*4+(t&3);
      int[] max=new int[17];
      int[] offset=new int[17];
      int code=0, k=0;
      // Builds canonical codes: max is the largest code of each length or -1, and offset turns a
      // code into an index into values. Example: counts 0,2,1 for lengths 1-3 give codes 00 and 01
      // for values 0-1 (offset 0, max 1) and code 100 for value 2 (offset 2-4=-2, max 4).
      for(int len=1;len<=16;len++) {
        int n=data[pos+len-1]&0xff;
        offset[len]=k-code;
        code+=n;
        k+=n;
        max[len]=n>0?code-1:-1;
        code<<=1;
      }
      pos+=16;
      int[] values=new int[k];
      for(int i=0;i<k;i++) {
        values[i]=data[pos++]&0xff;
      }
      maxCode[id]=max;
      valOffset[id]=offset;
      huffVal[id]=values;
    }
  }

  private void readFrame() {
    // Skips the sample precision byte, then reads height before width as the header stores them.
    pos++;
    height=readShort();
    width=readShort();
    components=data[pos++]&0xff;
    compId=new int[components];
    compH=new int[components];
    compV=new int[components];
    compQ=new int[components];
    compDc=new int[components];
    compAc=new int[components];
    compPred=new int[components];
    compStride=new int[components];
    planes=new byte[components][];
    for(int c=0;c<components;c++) {
      compId[c]=data[pos++]&0xff;
      compH[c]=(data[pos]&0xff)>>4;
      compV[c]=data[pos++]&15;
      compQ[c]=data[pos++]&3;
      hMax=Math.max(hMax,compH[c]);
      vMax=Math.max(vMax,compV[c]);
    }
    // MCUs cover 8*hMax by 8*vMax pixels, rounded up; e.g. width 61 with hMax 2 gives (61+15)/16=4
    // MCUs across, a luma stride of 4*2*8=64 bytes and a stride of 32 for a factor-1 component.
    mcusX=(width+8*hMax-1)/(8*hMax);
    mcusY=(height+8*vMax-1)/(8*vMax);
    for(int c=0;c<components;c++) {
      compStride[c]=mcusX*compH[c]*8;
      // Planes hold whole MCUs, so blocks past the image edge still have room; toRGB reads only
      // the visible part.
      planes[c]=new byte[compStride[c]*mcusY*compV[c]*8];
    }
  }

  private void readScan() {
    int n=data[pos++]&0xff;
    int[] scan=new int[n];
    for(int j=0;j<n;j++) {
      int id=data[pos++]&0xff;
      for(int c=0;c<components;c++) {
        if(compId[c]==id) {
          scan[j]=c;
        }
      }
      compDc[scan[j]]=(data[pos]&0xff)>>4;
      compAc[scan[j]]=data[pos++]&15;
    }
    // Skips the spectral selection and approximation bytes, which this decoder does not read.
    pos+=3;

    // A scan of one component codes its blocks in raster order, one block an MCU.
    int c0=scan[0];
    // A one-component scan covers only the blocks that component needs; e.g. a grey 37x21 image
    // gives (37+7)/8=5 blocks across and 3 down, 15 in all, while interleaved scans count MCUs.
    int blocksX=((width*compH[c0]+hMax-1)/hMax+7)/8;
    int total=n==1?blocksX*(((height*compV[c0]+vMax-1)/vMax+7)/8):mcusX*mcusY;
    for(int m=0;m<total;m++) {
      // The scan and each restart interval start with empty bits and zero DC predictions.
      if(m==0||restartInterval>0&&m%restartInterval==0) {
        if(m>0) {
          // Skips to the next RSTn marker (0xff then 0xd0-0xd7, matched by masking with 0xf8) and
          // past its two bytes.
          while(!((data[pos]&0xff)==0xff&&(data[pos+1]&0xf8)==0xd0)) {
            pos++;
          }
          pos+=2;
        }
        bitCount=0;
        for(int j=0;j<n;j++) {
          compPred[scan[j]]=0;
        }
      }
      if(n==1) {
        decodeBlock(c0,(m%blocksX)*8,(m/blocksX)*8);
      } else {
        for(int j=0;j<n;j++) {
          int c=scan[j];
          for(int v=0;v<compV[c];v++) {
            for(int h=0;h<compH[c];h++) {
              // Within an MCU a component's H by V blocks go left to right, then down; e.g. 2x2
              // luma in MCU 5 of a 4-wide grid fills block columns 2-3 and rows 2-3.
              decodeBlock(c,((m%mcusX)*compH[c]+h)*8,((m/mcusX)*compV[c]+v)*8);
            }
          }
        }
      }
    }
  }

  /**
   * Drops the zero stuffed after a 0xff data byte; at a real marker it returns 0 without moving
   * pos, so bits read as zeros and the restart search still finds the marker.
   */
  private int nextByte() {
    int b=data[pos]&0xff;
    if(b==0xff) {
      if(data[pos+1]!=0) {
        return 0; /*a marker: the data ends here, pad with zeros*/
      }
      pos++;
    }
    pos++;
    return b;
  }

  /**
   * Bits come out most significant first; readScan clears bitCount at each restart so leftover
   * bits are dropped.
   */
  private int bit() {
    if(bitCount==0) {
      bitBuffer=nextByte();
      bitCount=8;
    }
    bitCount--;
    return (bitBuffer>>bitCount)&1;
  }

  /**
   * Grows the code one bit at a time and stops at the first length whose max it does not exceed;
   * with no match in 16 bits it returns 0.
   */
  private int decodeHuffman(int table) {
    int[] max=maxCode[table];
    int code=0;
    for(int len=1;len<=16;len++) {
      code=(code<<1)|bit();
      if(code<=max[len]) {
        return huffVal[table][code+valOffset[table][len]];
      }
    }
    return 0;
  }

  /*reads s bits and extends them to a signed value*/
  private int receive(int s) {
    int v=0;
    for(int i=0;i<s;i++) {
      v=(v<<1)|bit();
    }
    // Values below half the range are negative: for s=3, bits 010 give 2, below 4, so 2-8+1=-5;
    // s=0 yields 0.
    return s>0&&v<(1<<(s-1))?v-(1<<s)+1:v;
  }

  private void decodeBlock(int c,int x0,int y0) {
    int[] q=quant[compQ[c]];
    for(int k=0;k<64;k++) {
      coef[k]=0;
    }
    // DC is coded as a difference from the component's previous block, so the predictor carries
    // across blocks until a restart clears it.
    compPred[c]+=receive(decodeHuffman(compDc[c]));
    coef[0]=compPred[c]*q[0];
    for(int k=1;k<64;k++) {
      // rs holds a run of zeros in its high nibble and a bit size in its low nibble.
      int rs=decodeHuffman(4+compAc[c]);
      if((rs&15)==0) {
        // Run 15 with size 0 (0xf0) skips 16 zeros, 15 here plus the loop's step; any other size-0
        // code ends the block.
        if(rs!=0xf0) {
          break;
        }
        k+=15;
      } else {
        k+=rs>>4;
        if(k>63) {
          break;
        }
        // The quant table is in the same coded order as k, so it is indexed by k while the value
        // goes to its row-major place.
        coef[ZIGZAG[k]]=receive(rs&15)*q[k];
      }
    }

    // Separable IDCT: the first pass turns each coefficient row into tmp, the second each column
    // into pixels.
    for(int v=0;v<8;v++) {
      for(int x=0;x<8;x++) {
        float sum=0;
        for(int u=0;u<8;u++) {
          sum+=coef[v*8+u]*COS[x*8+u];
        }
        tmp[v*8+x]=sum;
      }
    }
    byte[] plane=planes[c];
    int stride=compStride[c];
    for(int y=0;y<8;y++) {
      for(int x=0;x<8;x++) {
        // 128 undoes the level shift and the extra 0.5 makes floor round to nearest.
        float sum=128.5f;
        for(int v=0;v<8;v++) {
          sum+=tmp[v*8+x]*COS[y*8+v];
        }
        plane[(y0+y)*stride+x0+x]=(byte)clamp((int)Math.floor(sum));
      }
    }
  }

  private static int clamp(int v) {
    return v<0?0:(v>255?255:v);
  }

  private int sample(int c,int x,int y) {
    // Nearest-neighbour upsampling scales the position by the component's factor over the maximum;
    // e.g. with hMax 2 a factor-1 component reads column 30 for x=61.
    return planes[c][(y*compV[c]/vMax)*compStride[c]+x*compH[c]/hMax]&0xff;
  }

  private int[] toRGB() {
    int[] rgb=new int[width*height];
    for(int y=0;y<height;y++) {
      for(int x=0;x<width;x++) {
        int l=sample(0,x,y);
        // Fewer than three components is treated as grey, the luma copied into all three channels.
        if(components<3) {
          rgb[y*width+x]=l*0x010101;
        } else {
          int cb=sample(1,x,y)-128;
          int cr=sample(2,x,y)-128;
          // JFIF YCbCr to RGB with chroma centred on 128; each channel is clamped to 0-255 before
          // packing.
          rgb[y*width+x]=(clamp(l+Math.round(1.402f*cr))<<16)
                         |(clamp(l-Math.round(0.344136f*cb+0.714136f*cr))<<8)
                         |clamp(l+Math.round(1.772f*cb));
        }
      }
    }
    return rgb;
  }
}
