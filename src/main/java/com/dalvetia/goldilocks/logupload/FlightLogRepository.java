package com.dalvetia.goldilocks.logupload;

import android.app.Application;

import com.dalvetia.goldilocks.helpers.FileHelper;
import com.dalvetia.goldilocks.helpers.GeoUtils;
import com.dalvetia.goldilocks.logging.LogManager;
import com.dalvetia.goldilocks.logging.LogManager.LogCategory;
import com.dalvetia.goldilocks.models.database.dao.FlightDao;
import com.dalvetia.goldilocks.models.database.dao.FlightRecordStore;
import com.dalvetia.goldilocks.models.flight.BasicFlightData;
import com.dalvetia.goldilocks.models.flight.FlightStatistics;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Every upload uses blocking execute() calls, so these methods hold the calling thread until the
 * server answers.
 */
public final class FlightLogRepository
{
    private final FlightApi api;
    private final FlightDao database;

    /**
     * Field initializers run before the constructor body, so this URL is ready for the Retrofit
     * builder. The host is read once, so switching the test server later does not affect this
     * instance. The system property lets a run or test point the uploads at another server.
     */
    private final String baseUrl = System.getProperty("goldilocks.flightlogs.url", "https://" + getServerHost());

    /**
     *  Instantiate the database and API based on an application provided context.
     * @param application The application.
     */
    FlightLogRepository(Application application)
    {
        // The FlightApi given to AuthInterceptor is built on this plain client, so the auth call
        // skips the interceptor. Routing it through the interceptor would re-enter the token fetch
        // while no token is held.
        OkHttpClient baseClient = new OkHttpClient.Builder().build();

        // gets the retrofit instance
        Retrofit retrofit
                = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(baseClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // create the authorized client using the auth api
        OkHttpClient client = baseClient.newBuilder()
                .addInterceptor(new AuthInterceptor(retrofit.create(FlightApi.class), new TokenHolder()))
                .build();

        // create a new retrofit instance with the added interceptor
        retrofit = retrofit
                .newBuilder()
                .client(client)
                .build();

        // Calls made through this api pass AuthInterceptor, so each one carries the token.
        api = retrofit.create(FlightApi.class);
        database = new FlightDao(application);
    }//END Constructor(Application)

    /**
     * Upload the application logs or station logs for a flight. If no logs are found, they will be marked as
     * deleted.
     *
     * @param sFlightId
     *         The flight identifier.
     * @param bStationLog
     *         true to upload the station logs, false to upload the application logs.
     */
    public void uploadFlightLogs(String sFlightId, boolean bStationLog)
    {
        // Load flight statistics
        BasicFlightData flight = database.loadFlightSummary(sFlightId);

        if(flight == null)
            return; // Flight's data is invalid (no available in database)

        // Extract data used to upload logs
        String sDroneSerial = flight.getDroneSerial();
        Date dtTakeOff = flight.getTakeOffUtc();
        String sFlightName = flight.getFlightName();

        // Prepare the flight logs list of files to upload
        List<String> lstFilePathList;
        if(bStationLog)
            lstFilePathList = findStationLogs(sDroneSerial, dtTakeOff, sFlightName);
        else
            lstFilePathList = findAppLogs(sDroneSerial, dtTakeOff, sFlightName);

        // Check if flight logs files were found
        if(lstFilePathList.isEmpty())
        {
            // Returning here also skips the UPLOADED marking at the end.
            if(bStationLog)
            {
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "Station logs cannot be found so assuming they are deleted");
                FlightRecordStore.markAllDeleted(sFlightId);
            }
            else
            {
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "App logs cannot be found so assuming they are deleted");
                database.setLogsUploadStatus(sFlightId, UploadStatus.DELETED);
            }//END if !bStationLog
            return;
        }//END if lstFilePathList is empty

        // Upload every flight log files of the list
        boolean bUploadSuccess = true;
        // Files are sent in list order, and the loop stops at the first failure. Files sent before
        // that failure were already deleted by uploadFile.
        for(String sFilePath : lstFilePathList)
        {
            File logFile = new File(sFilePath);
            // A missing file is skipped and leaves the success flag unchanged.
            if(!logFile.exists())
            {
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "File " + sFilePath + " we try to upload cannot be found");
                continue;
            }//END if !logFile.exists()

            // Request a signed URL where we can upload the file
            Call<UploadUrlResponse> urlCall = api.requestLogUploadUrl(sDroneSerial, ISO8601Utils.format(dtTakeOff), logFile.getName());
            // request() builds the request without sending it, so logging the URL costs no network
            // call.
            LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                    LogCategory.LOGRETRIEVAL,
                    "Request flight logs upload url: " +
                        urlCall.request().url().toString());

            // Execute the HTTP request to retrieve signed URL
            bUploadSuccess = false;
            // The flag is cleared before the try, so an exception or an error response both count
            // as failure.
            try
            {
                // Execute the form call
                Response<UploadUrlResponse> formResponse = urlCall.execute();

                // If the response from server has been successful
                if(formResponse.isSuccessful())
                {
                    // Upload flight log associated with the signed URL; an empty response counts as success
                    UploadUrlResponse uploadData = formResponse.body();
                    bUploadSuccess = true;
                    if(uploadData != null)
                        bUploadSuccess = uploadFile(uploadData.getUrl(), logFile, sFlightId, bStationLog);
                }
                else // If an error occured during the forms call request
                {
                    // Report the error to the handler
                    LogManager.getInstance().logCategories(FlightLogRepository.class.getSimpleName(),
                            EnumSet.of(LogCategory.ERROR, LogCategory.LOGRETRIEVAL),
                            "Requesting flight logs upload url error: " + formResponse.code() + " " + formResponse.message());
                    // The server's HTTP code is stored along with the retry status.
                    if(bStationLog)
                        FlightRecordStore.queueForUpload(sFlightId, formResponse.code());
                    else
                        database.setLogsUploadStatus(sFlightId, UploadStatus.TO_BE_UPLOADED, formResponse.code());
                }//ENd if formResponse.isSuccessful()
            }//END try getting the form from server
            catch(IOException ex)
            {
                // A network failure changes no stored status. It only stops the loop.
                ex.printStackTrace();
                LogManager.getInstance().logCategories(FlightLogRepository.class.getSimpleName(),
                        EnumSet.of(LogCategory.ERROR, LogCategory.LOGRETRIEVAL),
                        "Upload failed cause we're probably not connected to the internet " + ex.getMessage());
                bUploadSuccess = false;
            }//END try-catch

            // Exit the for loop if the upload not succeeded
            if(!bUploadSuccess)
                break;
        }//END for each sFilePath

        // Mark flight logs as uploaded in database
        if(bUploadSuccess)
        {
            // Reached only when no file failed.
            if(bStationLog)
            {
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "Marking stationlog for flight " + sFlightId + " as uploaded");
                FlightRecordStore.markUploaded(sFlightId);
            }
            else
            {
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "Marking flightlog for flight " + sFlightId + " as uploaded");
                database.setLogsUploadStatus(sFlightId, UploadStatus.UPLOADED);
            }
        }//END if bUploadSuccess
    }//END uploadFlightLogs(String, boolean)

    /**
     *  Upload the flight statistics to the server.
     * @param sFlightId The flight identifier to upload.
     */
    public void uploadFlightStats(String sFlightId)
    {
        // Load the flight statistics from database
        FlightStatistics flight = database.loadFlight(sFlightId);
        if(flight == null)
            return; // flight id invalid or not found in database

        // Create a FlightStats object representing the flight statistics
        FlightStats stats = FlightStats.fromFlight(flight);

        // create the call
        Call<Void> call =
                api.uploadFlightStats(flight.getDroneSerial(), ISO8601Utils.format(flight.getTakeOffUtc()), stats);

        LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                LogCategory.LOGRETRIEVAL,
                "Uploading flight stats url: " +
                        call.request().url().toString());

        // Try to execute the call
        try
        {
            // Execute the call to server
            Response<Void> response = call.execute();

            // Based on the response status
            if(response.isSuccessful())
            {
                // Save the upload status string by updating the flight statistic object in database
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "Uploading flight stats successful");
                database.setStatsUploadStatus(sFlightId, UploadStatus.UPLOADED);
            }//END if response.isSuccessful()
            else // Error while uploading the flight statistics to server
            {
                // Report the error to the handler
                LogManager.getInstance().logCategories(FlightLogRepository.class.getSimpleName(),
                        EnumSet.of(LogCategory.ERROR, LogCategory.LOGRETRIEVAL),
                        "Uploading flight stats error: " + response.code() + " " + response.message());
                database.setStatsUploadStatus(sFlightId, UploadStatus.TO_BE_UPLOADED, response.code());
            }//END if response.isSuccessful()
        }//END try call.execute()
        catch(IOException e1)
        {
            // A network failure leaves the stats upload status as it was.
            e1.printStackTrace();
        }//END try-catch
    }//END uploadFlightStats(String)

    /**
     *  Returns a list of flight ids for which statistics are pending upload.
     * @return the queued items.
     */
    public List<String> getPendingFlightIds()
    {
        return database.findIdsPendingStatsUpload();
    }

    /**
     *  Returns a list of flight ids for which logs are pending upload.
     * @return the queued items.
     */
    public List<String> getUploadedFlightIds()
    {
        return database.findIdsPendingLogsUpload();
    }

    /**
     * Returns the host name of the server currently used for log uploads
     *
     * @return server host name
     * */
    public static String getServerHost()
    {
        // Either host is prefixed with https in baseUrl.
        if(GeoUtils.isTestServerEnabled())
            return "test-srv.flightlogs.example"; // Test server
        // else
        return "srv.flightlogs.example"; // Production server
    }//END getServerHost()

    /**
     * Uploads a file to a supplied URL with a PUT request.
     *
     * @param sUrl
     *         The target URL to upload the file.
     * @param file
     *         The file to upload.
     * @param sFlightId
     *         The flight id in case we need to know to queue the stats for future upload
     * @param bStationLog
     *         boolean to know what we need to queue the station log for future upload cause of an error
     * @return true when the upload succeeded, false otherwise.
     */
    private boolean uploadFile(String sUrl, File file, String sFlightId, boolean bStationLog)
    {
        // create request body
        RequestBody body = RequestBody.create(null, file);

        // create the call
        Call<Void> call = api.uploadLogFile(sUrl, body);

        // execute the call http call based on upload path
        LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                LogCategory.LOGRETRIEVAL,
                "Uploading flight logs to generated url");

        // Try to execute the call
        try
        {
            // Execute the call to server
            Response<Void> response = call.execute();

            // Based on the response status
            if(response.isSuccessful())
            {
                // Delete the file from storage and return the successful upload confirmation to caller
                LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                        LogCategory.LOGRETRIEVAL,
                        "Uploading flight logs successful");
                // The local file is removed only after a 2xx, so a failed upload keeps it on disk.
                file.delete();
                return true;
            }//END if response.isSuccessful()
            else // Error while uploading the flight logs
            {
                // Report the error to the handler
                LogManager.getInstance().logCategories(FlightLogRepository.class.getSimpleName(),
                        EnumSet.of(LogCategory.ERROR, LogCategory.LOGRETRIEVAL),
                        "Uploading flight logs error: " + response.code() + " " + response.message());

                // A non-2xx queues the flight for retry with the HTTP code. The caller then stops
                // its loop.
                if(bStationLog)
                    FlightRecordStore.queueForUpload(sFlightId, response.code());
                else
                    database.setLogsUploadStatus(sFlightId, UploadStatus.TO_BE_UPLOADED, response.code());
                return false;
            }//END if response.isSuccessful()
        }//END try call.execute()
        catch(IOException e1)
        {
            // An IOException records no status. The caller simply sees false.
            e1.printStackTrace();
            LogManager.getInstance().log(FlightLogRepository.class.getSimpleName(),
                    LogCategory.LOGRETRIEVAL, "Failed to upload file " + file.getName() + " because of error: " + e1.getMessage());
        }//END try-catch
        return false;
    }//END uploadFile(String, File)

    /**
     *
     * @param sSerial
     *         The aircraft serial number.
     * @param dtTake_Off
     *         The take-off time of the flight in UTC time zone.
     * @param sFlightName
     *         The name of the flight.
     * @return A list of paths (absolute paths in the file system) of files to upload.
     */
    private List<String> findStationLogs(String sSerial, Date dtTake_Off, String sFlightName)
    {
        // Build file name (with absolute path) to search
        String sFileAbsolutePath = FileHelper.buildStationLogPath(sSerial, dtTake_Off.getTime(), sFlightName);
        List<String> lstFilePathList = new ArrayList<>();

        // Process the station log file existence and format
        File stationFile = new File(sFileAbsolutePath);
        // The station path is a folder, and only its direct children are listed. A missing folder
        // or an unreadable listing gives an empty list.
        if(stationFile.exists() && stationFile.listFiles() != null)
            for(File vFile : stationFile.listFiles())
                lstFilePathList.add(vFile.getAbsolutePath());
        return lstFilePathList;
    }//END findStationLogs(String, Date, String)

    /**
     *
     * @param sSerial
     *         The aircraft serial number.
     * @param dtTake_Off
     *         The take-off time of the flight in UTC time zone.
     * @param sFlightName
     *         The name of the flight.
     * @return A list of paths (absolute paths in the file system) of files to upload.
     */
    private List<String> findAppLogs(String sSerial, Date dtTake_Off, String sFlightName)
    {
        // Compute logs file path
        String sFileAbsolutePath = FileHelper.buildLogFilePath(sSerial, dtTake_Off.getTime(), sFlightName);

        // Move the flight date by a day and try to find file over the past two months before
        Calendar dtFlightDate = new GregorianCalendar();
        // The calendar walks back one day per pass, starting from the take-off day.
        dtFlightDate.setTime(dtTake_Off);
        long lFlightTime = dtTake_Off.getTime();
        // This is zero here, since the calendar was just set to take-off. It only seeds the loop
        // condition.
        long lMs = lFlightTime - dtFlightDate.getTime().getTime();
        long lDays = TimeUnit.DAYS.convert(lMs, TimeUnit.MILLISECONDS);

        // Prepare descending file parent search
        File[] lstSiblings = new File[0];
        // Stops at the first day whose matching log folder has files, or after scanning the day 60
        // days before take-off. In total, the take-off day and up to 60 earlier days are tried.
        while(lstSiblings.length <= 0 && lDays < 60)
        {
            // Calculate the time difference between flight and current date
            lMs = lFlightTime - dtFlightDate.getTime().getTime();
            lDays = TimeUnit.DAYS.convert(lMs, TimeUnit.MILLISECONDS);

            // Prepare a file to list siblings of
            SimpleDateFormat dateFormat = new SimpleDateFormat("/yyyy/MM_MMMM/dd/", Locale.US);
            // Day folders are named in UTC. The month part joins the number and the English name,
            // as in 03_March.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String sParentDir = FileHelper.getLogFilesDirectory().getAbsolutePath() + dateFormat.format(dtFlightDate.getTime());
            File possibleParentFile = new File(sParentDir);
            if(!possibleParentFile.exists())
            {
                // Go back one day and try again
                dtFlightDate.add(Calendar.DAY_OF_MONTH, -1);
                continue;
            }//END if !possibleParentFile.exists()

            // get all file in the same directory
            File[] lstFileChildren = possibleParentFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename)
                {
                    // skip UX11 entries and keep only timestamped directories
                    return !filename.contains("UX11") && filename.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}\\.\\d{2}");
                }
            });
            // listFiles gives null when the folder cannot be read. That day is then skipped.
            if(lstFileChildren == null)
            {
                lstSiblings = new File[0];
                // go back one day and try again
                dtFlightDate.add(Calendar.DAY_OF_MONTH, -1);
                continue;
            }
            // Names are fixed-width and zero-padded, so sorting by name also sorts by time.
            Arrays.sort(lstFileChildren);

            // build file name to know where to stop
            SimpleDateFormat sDF = new SimpleDateFormat("yyyy-MM-dd_HH.mm", Locale.US);
            sDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            // This is built on the same day folder as the candidates, so the plain string compare
            // below orders them by time. On earlier days every candidate sorts before it. For
            // example, a take-off at 14.05 with folders 13.50, 14.02 and 14.10 selects 14.02.
            String sScannedFile = sParentDir + sDF.format(lFlightTime);

            // check all file till we have reach the one of the flight
            File vFoundFile = null;
            for(File file : lstFileChildren)
            {
                // stop once past the flight's take-off time
                if (sScannedFile.compareTo(file.getAbsolutePath()) < 0) {
                    // The sorted input lets the scan stop at the first folder later than take-off.
                    break;
                }

                // check if it is not the current log directory
                if (!LogManager.getInstance().isCurrentDirectory(file)) {
                    // Keeps the latest folder that is not after take-off, passing over any folder
                    // LogManager reports as current.
                    vFoundFile = file;
                }
            }

            // retrieve children of it
            lstSiblings = new File[0];
            if (vFoundFile != null) {
                // A null listing counts as no files, so the search goes on to the previous day.
                lstSiblings = vFoundFile.listFiles();
                if (lstSiblings == null)
                    lstSiblings = new File[0];
            }

            // go back one day and try again
            dtFlightDate.add(Calendar.DAY_OF_MONTH, -1);
        }//END while

        // Store flight logs path
        List<String> lstFilePathList = new ArrayList<>();

        // Process app log file
        File appFile = new File(sFileAbsolutePath);
        // The main log file must exist. Without it the found folder's files are dropped, and the
        // empty list makes the caller mark the logs deleted. When it exists it goes first, so it
        // is uploaded before its siblings.
        if(appFile.exists())
            lstFilePathList.add(sFileAbsolutePath);
        else
            lstFilePathList = new ArrayList<>();

        // Append log files to app log file list
        if(!lstFilePathList.isEmpty())
            for(File vFile : lstSiblings)
                lstFilePathList.add(vFile.getAbsolutePath());
        else
            LogManager.getInstance().logCategories(FlightLogRepository.class.getSimpleName(),
                    EnumSet.of(LogCategory.ERROR, LogCategory.LOGRETRIEVAL),
                    "Flight log file to upload does not exist.");

        // Return the built list
        return lstFilePathList;
    }//END findAppLogs(String, Date, String)
}//END class FlightLogRepository
