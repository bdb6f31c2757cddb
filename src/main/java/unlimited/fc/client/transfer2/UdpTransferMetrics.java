/*
 * Holds one snapshot of per-stage UDP transfer throughput. The sending side has read, MD5 and Zip
 * stages, and the receiving side has packet receive, packet process, Zip, MD5 and write stages,
 * each with a speed, a usage figure and, for most stages, a thread count. The fields are public
 * and volatile so worker threads can write them and monitors read them directly. copy takes a
 * field-by-field snapshot, sumAll folds a list into one total through add, reset zeroes the stage
 * fields, and describeSend, describeReceive and toString render the values as text.
 */
package unlimited.fc.client.transfer2;

import java.text.DecimalFormat;
import java.util.List;

public class UdpTransferMetrics
{
  /**
   * volatile makes each single read or write visible across threads, but += and reads spanning
   * many fields are not atomic, so copy and the describe methods can see some fields from before a
   * concurrent update and some from after it.
   */
  public volatile int readSpeed = 0;
  public volatile float readUsage = 0.0F;
  public volatile int readThreads = 0;

  public volatile int transmitZipSpeed = 0;
  public volatile float transmitZipRatio = 0.0F;
  public volatile float transmitZipUsage = 0.0F;

  public volatile int transmitMD5Speed = 0;
  public volatile float transmitMD5Usage = 0.0F;

  public volatile int blockSenderSpeed = 0;
  public volatile float blockSenderUsage = 0.0F;
  public volatile int blockSenderThreads = 0;

  public volatile int packetReceiveSpeed = 0;
  public volatile float packetReceiveUsage = 0.0F;
  public volatile int packetReceiveThreads = 0;

  public volatile int packetProcessSpeed = 0;
  public volatile float packetProcessUsage = 0.0F;
  public volatile int packetProcessThreads = 0;

  public volatile int receiveZipSpeed = 0;
  public volatile float receiveZipRatio = 0.0F;
  public volatile float receiveZipUsage = 0.0F;

  public volatile int receiveMD5Speed = 0;
  public volatile float receiveMD5Usage = 0.0F;

  public volatile int writeSpeed = 0;
  public volatile float writeUsage = 0.0F;
  public volatile int writeThreads = 0;

  /**
   * Starts at 1.0, the only field that does not start at zero.
   */
  public volatile float compressionRatio = 1.0F;

  /**
   * The result is a new object, so later writes to the source do not reach it; a null argument
   * throws NullPointerException on the first field read.
   */
  public static UdpTransferMetrics copy(UdpTransferMetrics p_udpTransferMetrics)
  {
    UdpTransferMetrics copy = new UdpTransferMetrics();

    copy.readSpeed = p_udpTransferMetrics.readSpeed;
    copy.readUsage = p_udpTransferMetrics.readUsage;
    copy.readThreads = p_udpTransferMetrics.readThreads;

    copy.blockSenderSpeed = p_udpTransferMetrics.blockSenderSpeed;
    copy.blockSenderUsage = p_udpTransferMetrics.blockSenderUsage;
    copy.blockSenderThreads = p_udpTransferMetrics.blockSenderThreads;

    copy.packetReceiveSpeed = p_udpTransferMetrics.packetReceiveSpeed;
    copy.packetReceiveUsage = p_udpTransferMetrics.packetReceiveUsage;

    copy.writeUsage = p_udpTransferMetrics.writeUsage;
    copy.packetReceiveThreads = p_udpTransferMetrics.packetReceiveThreads;

    copy.packetProcessSpeed = p_udpTransferMetrics.packetProcessSpeed;
    copy.packetProcessUsage = p_udpTransferMetrics.packetProcessUsage;
    copy.packetProcessThreads = p_udpTransferMetrics.packetProcessThreads;

    copy.writeSpeed = p_udpTransferMetrics.writeSpeed;
    copy.writeThreads = p_udpTransferMetrics.writeThreads;

    copy.transmitMD5Speed = p_udpTransferMetrics.transmitMD5Speed;
    copy.transmitMD5Usage = p_udpTransferMetrics.transmitMD5Usage;

    copy.transmitZipSpeed = p_udpTransferMetrics.transmitZipSpeed;
    copy.transmitZipRatio = p_udpTransferMetrics.transmitZipRatio;
    copy.transmitZipUsage = p_udpTransferMetrics.transmitZipUsage;

    copy.receiveZipSpeed = p_udpTransferMetrics.receiveZipSpeed;
    copy.receiveZipRatio = p_udpTransferMetrics.receiveZipRatio;
    copy.receiveZipUsage = p_udpTransferMetrics.receiveZipUsage;

    copy.receiveMD5Speed = p_udpTransferMetrics.receiveMD5Speed;
    copy.receiveMD5Usage = p_udpTransferMetrics.receiveMD5Usage;

    return copy;
  }

  /**
   * Starts from a fresh object with zeroed stage fields and adds each element, so an empty list
   * yields zeros and the listed objects are left unchanged. For example, two workers with
   * readUsage 0.75 and 0.5 and two threads each give readUsage 1.25 and readThreads 4, which
   * describeSend prints as 1.25/4.
   */
  public static UdpTransferMetrics sumAll(List<UdpTransferMetrics> p_list) {
    UdpTransferMetrics sum = new UdpTransferMetrics();
    for (UdpTransferMetrics iter : p_list)
      add(sum, iter);
    return sum;
  }

  /**
   * Writes only into p_sum, which sumAll creates locally, so no other thread sees these compound
   * += steps half done.
   */
  private static void add(UdpTransferMetrics p_sum, UdpTransferMetrics p_toAdd)
  {
    p_sum.readSpeed += p_toAdd.readSpeed;
    p_sum.readUsage += p_toAdd.readUsage;
    p_sum.readThreads += p_toAdd.readThreads;

    p_sum.blockSenderSpeed += p_toAdd.blockSenderSpeed;
    p_sum.blockSenderUsage += p_toAdd.blockSenderUsage;
    p_sum.blockSenderThreads += p_toAdd.blockSenderThreads;

    p_sum.packetReceiveSpeed += p_toAdd.packetReceiveSpeed;
    p_sum.packetReceiveUsage += p_toAdd.packetReceiveUsage;
    p_sum.packetReceiveThreads += p_toAdd.packetReceiveThreads;

    p_sum.packetProcessSpeed += p_toAdd.packetProcessSpeed;
    p_sum.packetProcessUsage += p_toAdd.packetProcessUsage;
    p_sum.packetProcessThreads += p_toAdd.packetProcessThreads;

    p_sum.writeSpeed += p_toAdd.writeSpeed;
    p_sum.writeUsage += p_toAdd.writeUsage;
    p_sum.writeThreads += p_toAdd.writeThreads;

    p_sum.transmitMD5Speed += p_toAdd.transmitMD5Speed;
    p_sum.transmitMD5Usage += p_toAdd.transmitMD5Usage;

    p_sum.transmitZipSpeed += p_toAdd.transmitZipSpeed;
    p_sum.transmitZipRatio += p_toAdd.transmitZipRatio;
    p_sum.transmitZipUsage += p_toAdd.transmitZipUsage;

    p_sum.receiveZipSpeed += p_toAdd.receiveZipSpeed;
    p_sum.receiveZipRatio += p_toAdd.receiveZipRatio;
    p_sum.receiveZipUsage += p_toAdd.receiveZipUsage;

    p_sum.receiveMD5Speed += p_toAdd.receiveMD5Speed;
    p_sum.receiveMD5Usage += p_toAdd.receiveMD5Usage;
  }

  /**
   * Zeroes fields one at a time without locking, so a thread reading during reset can see a mix of
   * old and zero values.
   */
  public void reset()
  {
    this.readSpeed = 0;
    this.readUsage = 0.0F;
    this.readThreads = 0;

    this.transmitZipSpeed = 0;
    this.transmitZipRatio = 0.0F;
    this.transmitZipUsage = 0.0F;

    this.transmitMD5Speed = 0;
    this.transmitMD5Usage = 0.0F;

    this.blockSenderSpeed = 0;
    this.blockSenderUsage = 0.0F;
    this.blockSenderThreads = 0;

    this.packetReceiveSpeed = 0;
    this.packetReceiveUsage = 0.0F;
    this.packetReceiveThreads = 0;

    this.packetProcessSpeed = 0;
    this.packetProcessUsage = 0.0F;
    this.packetProcessThreads = 0;

    this.receiveZipSpeed = 0;
    this.receiveZipRatio = 0.0F;
    this.receiveZipUsage = 0.0F;

    this.receiveMD5Speed = 0;
    this.receiveMD5Usage = 0.0F;

    this.writeSpeed = 0;
    this.writeUsage = 0.0F;
    this.writeThreads = 0;
  }

  /**
   * Each line pairs a speed labelled Kbps with usage over a thread count; the MD5 and Zip lines
   * show blockSenderThreads because the class has no separate transmit thread count. The #.##
   * pattern keeps at most two decimals and drops trailing zeros: 0.5 prints 0.5, 2.0 prints 2,
   * 1.237 prints 1.24, and a ratio of 2.5 prints 1:2.5.
   */
  public String describeSend()
  {
    String res = "";
    DecimalFormat df = new DecimalFormat("#.##");

    res = res + "read speed: " + this.readSpeed + " Kbps, reader thread utilization " + df.format(this.readUsage) + "/" + this.readThreads;
    res = res + "\nsender MD5 speed: " + this.transmitMD5Speed + " Kbps, thread utilization " + df.format(this.transmitMD5Usage) + "/" + this.blockSenderThreads;
    res = res + "\nsender Zip speed: " + this.transmitZipSpeed + " Kbps, compression ratio 1:" + df.format(this.transmitZipRatio) + ", thread utilization " + df.format(this.transmitZipUsage) + "/" + this.blockSenderThreads;

    res = res + "\nblock sender speed: " + this.blockSenderSpeed + " Kbps, sender thread utilization " + df.format(this.blockSenderUsage) + "/" + this.blockSenderThreads;

    return res;
  }

  /**
   * Begins with a newline, unlike describeSend, so appending this text to describeSend output
   * starts the receive lines on a new line; its Zip and MD5 lines show writeThreads as their
   * thread figure.
   */
  public String describeReceive() {
    String res = "";
    DecimalFormat df = new DecimalFormat("#.##");

    res = res + "\npacket receive speed: " + this.packetReceiveSpeed + " Kbps, receiver thread utilization " + df.format(this.packetReceiveUsage) + "/" + this.packetReceiveThreads;
    res = res + "\npacket process speed: " + this.packetProcessSpeed + " Kbps, processor thread utilization " + df.format(this.packetProcessUsage) + "/" + this.packetProcessThreads;
    res = res + "\nreceiver Zip speed: " + this.receiveZipSpeed + " Kbps, compression ratio 1:" + df.format(this.receiveZipRatio) + ", thread utilization " + df.format(this.receiveZipUsage) + "/" + this.writeThreads;

    res = res + "\nreceiver MD5 speed: " + this.receiveMD5Speed + " Kbps, thread utilization " + df.format(this.receiveMD5Usage) + "/" + this.writeThreads;
    res = res + "\nwrite speed: " + this.writeSpeed + " Kbps, writer thread utilization " + df.format(this.writeUsage) + "/" + this.writeThreads;

    return res;
  }

  /**
   * Prints floats unformatted through string concatenation, so a usage of 2.0 appears as 2.0 here,
   * where the describe methods would show 2.
   */
  @Override
  public String toString() {
    return "UDPTransferMetricsContainer [readSpeed=" + this.readSpeed + ", readUsage=" + this.readUsage + ", readThreads=" + this.readThreads + ", transmitZipSpeed=" + this.transmitZipSpeed + ", transmitZipRatio=" + this.transmitZipRatio + ", transmitZipUsage=" + this.transmitZipUsage + ", transmitMD5Speed=" + this.transmitMD5Speed + ", transmitMD5Usage=" + this.transmitMD5Usage + ", blockSenderSpeed=" + this.blockSenderSpeed + ", blockSenderUsage=" + this.blockSenderUsage + ", blockSenderThreads=" + this.blockSenderThreads + ", packetReceiveSpeed=" + this.packetReceiveSpeed + ", packetReceiveUsage=" + this.packetReceiveUsage + ", packetReceiveThreads=" + this.packetReceiveThreads + ", packetProcessSpeed=" + this.packetProcessSpeed + ", packetProcessUsage=" + this.packetProcessUsage + ", packetProcessThreads=" + this.packetProcessThreads + ", receiveZipSpeed=" + this.receiveZipSpeed + ", receiveZipRatio=" + this.receiveZipRatio + ", receiveZipUsage=" + this.receiveZipUsage + ", receiveMD5Speed=" + this.receiveMD5Speed + ", receiveMD5Usage=" + this.receiveMD5Usage + ", writeSpeed=" + this.writeSpeed + ", writeUsage=" + this.writeUsage + ", writeThreads=" + this.writeThreads + "]";
  }
}
