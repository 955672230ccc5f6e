package com.dalvetia.goldilocks.models.picture;

import com.dalvetia.goldilocks.helpers.EventBusHelper;
import com.dalvetia.goldilocks.logging.LogManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

/**
 * Stream state machine: header marker, 449 bytes of metadata, the picture bytes whose count comes
 * from the metadata, then the footer marker. Each call to feed resumes where the previous one
 * stopped.
 */
public class PictureReader {
    private static final byte[] headerMarker;
    private static final byte[] footerMarker;

    static {
        headerMarker = "#DeLaiR#".getBytes(StandardCharsets.US_ASCII);
        footerMarker = "#TeCh#".getBytes(StandardCharsets.US_ASCII);
    }

    private boolean inPicture = false;
    private int headerCount = 0;
    private int footerIndex = 0;
    private int dataCount = 0;
    /**
     * Must equal the Metadata layout size. It is big-endian by ByteBuffer default, which
     * Metadata.read relies on.
     */
    private final ByteBuffer metadataBuffer = ByteBuffer.allocate(449);
    private Metadata metadata = null;
    private ByteBuffer pictureBuffer = null;
    
    private long discardCount = 0;
    private long footerNotFound = 0;
    private long invalidMetadata = 0;
    private long footerInPicture = 0;
    private long headerMissing = 0;

    public PictureReader() {
    }

    public void reset() {
        inPicture = false;
        headerCount = 0;
        footerIndex = 0;
        dataCount = 0;
        metadataBuffer.clear();
        metadata = null;
        pictureBuffer = null;
    }

    /**
     * This method is called with a buffer containing the data received from the device.
     * The buffer's position is set at the start of the data to process.
     * This method will generate events once a picture has been isolated in the data passed to it.
     *
     * @param data - the byte buffer containing the new data to process
     */
    public void feed(final ByteBuffer data) {
        // In any cases, we need to find a header in the incoming data so call
        // findHeader to read bytes until a header is found (or the end of the buffer)
        // and set state flags accordingly.
        findHeader(data);

        // If we are not in a picture sequence, there is nothing to do.
        if (!inPicture) return;

        // If we haven't got the metadata structure yet, read data until the buffer
        // is full.
        if (!hasMetadata()) readMetadata(data);

        // If we have the metadata, read some binary data until the metadata's
        // binary size is reached.
        if (hasMetadata() && !isPictureComplete()) readPicture(data);

        // If we have the binary data, read some data to look for the file footer.
        if (hasMetadata() && isPictureComplete() && !isFooterComplete()) matchFooter(data);

        // If we have found the file footer, everything is ok, save the image.
        if (!isPastFooterStart()) {
            return;
        }
        // The picture is saved only when all three pieces are present.
        if (!isFooterComplete() || pictureBuffer == null || metadata == null) {
            // Footer not complete: count it as discarded data.
            ++discardCount;
        }
        else {
            // Save picture and notify receptors.
            pictureBuffer.position(0);
            // Each completed picture is saved before the event is posted. A null file means the
            // write failed and no event is sent.
            File pictureFile = PictureFileStore.save(pictureBuffer, metadata.isFlagged());
            if (pictureFile != null) {
                EventBusHelper.post(new StoredPicture(pictureFile, metadata.isFlagged()));
            }
            // The rest of the chunk may already hold the next header. With nothing left, the next
            // header is found on a later call.
            reset();
            if (data.remaining() > 0) {
                restart(data);
            }
        }
    }

    /**
     * Counters are cleared after logging, so each summary covers only the period since the last
     * report or resetCounters.
     */
    public void reportErrors(final long doublePackets) {
        LogManager.getInstance().logCategories("PictureReader",
                EnumSet.of(LogManager.LogCategory.PICTURE, LogManager.LogCategory.ERROR),
                "Preview pictures receival error summary" +
                        ": double packets " + doublePackets +
                        " - footer not found at expected position " + footerNotFound +
                        " - footer found in picture data " + footerInPicture +
                        " - data was cleared before finishing " + discardCount +
                        " - invalid metadata " + invalidMetadata +
                        " - header not found " + headerMissing);

        invalidMetadata = 0;
        footerInPicture = 0;
        footerNotFound = 0;
        discardCount = 0;
        headerMissing = 0;
    }

    public void resetCounters() {
        invalidMetadata = 0;
        footerInPicture = 0;
        footerNotFound = 0;
        discardCount = 0;
        headerMissing = 0;
    }

    private boolean isFooterComplete() {
        return footerIndex == footerMarker.length;
    }

    private boolean isPastFooterStart() {
        return dataCount >= footerMarker.length;
    }

    private boolean hasMetadata() {
        return metadata != null;
    }

    private boolean isPictureComplete() {
        return pictureBuffer != null && pictureBuffer.remaining() == 0;
    }

    /**
     * Reads bytes from the incoming buffer until the header marker is found or
     * the buffer is exhausted. When the header is found, the state is reset and
     * a new picture starts, unless it follows the end of the picture in progress.
     * Otherwise, if a picture is in progress, the buffer's position is restored so
     * the data can be processed as picture data.
     *
     * @param data - The buffer containing the incoming data
     */
    private void findHeader(final ByteBuffer data) {
        boolean headerFound = false;
        boolean match;
        boolean isFirstByte = false;
        int count = headerCount;
        // While a picture is in progress, a header within the bytes it still needs wins and drops
        // the partial picture. Without such a header, the position is restored below so the bytes
        // are read as picture data.
        final int start = data.position();
        while (data.hasRemaining() && !headerFound) {
            byte nextByte = data.get();
            match = (nextByte == headerMarker[count]);
            isFirstByte = (nextByte == headerMarker[0]);
            if (match) {
                if (++count == headerMarker.length) headerFound = true;
                continue;
            } else if (isFirstByte) count = 1;
            else count = 0;
        }
        headerCount = count;
        // A header that starts after the current picture's image and footer is the next picture's:
        // it is found again once the current picture is saved.
        if (headerFound && inPicture && pictureBuffer != null && data.position() - headerMarker.length - start
                >= pictureBuffer.remaining() + footerMarker.length - footerIndex) {
            headerFound = false;
            headerCount = 0;
        }
        // reset clears inPicture, so inPicture must be set after it.
        if (headerFound) {
            reset();
            inPicture = true;
        }
        else if (inPicture)
            data.position(start);
        else
            ++headerMissing;
    }

    /**
     * Called to match data found in the footer to what we expect. When an error
     * is found, this method restarts processing of the remaining data from a
     * clean state.
     *
     * @param data - The buffer containing the incoming data
     */
    private void matchFooter(final ByteBuffer data) {
        // The footer must follow the last picture byte directly. The first mismatched byte is
        // consumed and the rest of the chunk is fed again from a clean state.
        while (data.hasRemaining() && !isFooterComplete()) {
            boolean match = (data.get() == footerMarker[footerIndex]);
            ++dataCount;
            if (match) ++footerIndex;
            else {
                ++footerNotFound;
                footerIndex = 0;
                restart(data);
                break;
            }
        }
    }

    /**
     * Re-enters feed on the remaining bytes. After it returns, the caller's following checks see
     * the state left by that nested call.
     */
    private void restart(ByteBuffer data)
    {
        reset();
        feed(data);
    }

    /**
     * Called to copy data from the incoming buffer to the metadata buffer until
     * the metadata buffer is filled. Since the buffer uses the same size as the
     * metadata, once it is filled, the buffer's content is used to create an
     * actual Metadata structure. This structure is used to get the data needed
     * to allocate the binary buffer.
     *
     * @param data - The buffer containing the incoming data
     */
    private void readMetadata(final ByteBuffer data) {
        // Metadata may arrive across several chunks. Parsing waits until all 449 bytes are
        // buffered.
        while (data.hasRemaining() && metadataBuffer.hasRemaining())
            metadataBuffer.put(data.get());
        if (metadataBuffer.remaining() == 0) {
            metadataBuffer.position(0);
            metadata = new Metadata();
            metadata.read(metadataBuffer);
            if (metadata.isValid())
                pictureBuffer = ByteBuffer.allocate(metadata.getSize());
            else {
                ++invalidMetadata;
                // reset also clears inPicture, so nothing more is read from this chunk in this
                // call and the next picture needs a new header.
                reset();
            }
        }
    }

    /**
     * Called to copy data from the incoming buffer to the picture buffer until
     * the binary buffer is filled. Looks for a footer marker inside the picture
     * data and restarts processing when one is found.
     *
     * @param data - The buffer containing the incoming data
     */
    private void readPicture(final ByteBuffer data) {
        if (pictureBuffer == null) return;
        byte nextByte;
        boolean match;
        int count = 0;
        while (data.hasRemaining() && pictureBuffer.hasRemaining()) {
            nextByte = data.get();
            pictureBuffer.put(nextByte);
            match = nextByte == footerMarker[count];
            if (match) {
                // A full footer marker inside the picture bytes counts as a corrupt picture and
                // restarts on the remaining bytes. The match count starts at zero on each call.
                if (++count == footerMarker.length) {
                    ++footerInPicture;
                    restart(data);
                    break;
                }
            } else count = 0;
        }
    }

    @Override
    public String toString() {
        String binaryBuffInfo = "null";
        if (pictureBuffer != null) {
            binaryBuffInfo = pictureBuffer.position() + "/" + pictureBuffer.capacity();
        }

        return "PicturePreview[metadata:" + metadataBuffer.position() + "/" + metadataBuffer.capacity() + ", binary:" + binaryBuffInfo + ", footer:" + footerIndex + "/" + footerMarker.length + "]";
    }


}
