/*
 * Checks the RequestBuilder factories against a StandInServer and checks the JobControl queue.
 * setUp starts the server and tearDown stops it, so each test talks to a fresh one. send() hands a
 * request to an FVSdk, then blocks on the responses queue that the shared listener fills, and
 * checks that the answer belongs to that request. got() reads what the server recorded for a
 * request, so the assertions can inspect both the reply and the form the request took on the wire:
 * fields, files, payload size, method and content type. The queue test holds the worker on a latch
 * while it rearranges the queue.
 */
package com.android.snetjob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.snetjob.code.BaseJob;
import com.android.snetjob.code.JobControl;
import com.evvemex.bsdk.FVSdk;
import com.lorritor.stubs.Frames;
import com.lorritor.stubs.StandInServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs C1, C2 and B7: requests to the face cloud and the job queue.
 */
@RunWith(RobolectricTestRunner.class)
public class JobLibraryTest {
    private StandInServer server;
    /**
     * Holds up to 10 answers; ArrayBlockingQueue.add throws IllegalStateException if the queue is
     * already full.
     */
    private final BlockingQueue<JobResponse> responses = new ArrayBlockingQueue<>(10);
    /**
     * Every request built with this listener drops its answer into the one queue, so send()
     * expects the answers to come back one request at a time.
     */
    private final IJobListener listener = responses::add;
    private final FVSdk sdk = new FVSdk();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JobResponse send(JobRequest request) throws InterruptedException {
        sdk.sendRequest(request);
        // Waits up to 10 seconds; poll returns null if nothing arrived by then.
        JobResponse response = responses.poll(10, TimeUnit.SECONDS);
        // Matching the IDs makes sure the answer taken from the shared queue belongs to this
        // request and not to an earlier one.
        assertEquals(request.getRequestID(), response.getRequestID());
        return response;
    }

    private JSONObject got(int id) {
        // The server files each request under its ID in decimal, so api_2_2_17 is read back as
        // 2217 and api_2_2_100 as 22100.
        return server.received.get(String.valueOf(id));
    }

    @Test
    public void everyFactoryReachesTheFaceCloudInItsPromisedForm() throws Exception {
        // One JPEG of a frontal face serves as the image for every factory below, so byte counts
        // can be compared with jpeg.length.
        byte[] jpeg = Frames.jpeg(Frames.face(Frames.Face.front()));
        HashMap<String, String> other = new HashMap<>();
        // The space in the value checks that the value arrives unchanged.
        other.put("k", "v 1");

        // fields as form parts
        JSONObject config = send(RequestBuilder.api_2_2_1(other, listener)).getBusinessData();
        assertEquals("v 1", config.getJSONObject("fields").getString("k"));
        assertTrue(config.getJSONObject("fields").has("timestamp"));
        assertEquals("POST", config.getString("method"));

        // payload: params in the query, the image as the body
        JSONObject created = send(RequestBuilder.api_2_2_3("p1", jpeg, other, listener)).getBusinessData();
        assertEquals("p1", got(223).getJSONObject("fields").getString("personid"));
        assertEquals("v 1", got(223).getJSONObject("fields").getString("k"));
        // The server records the size of the body, so a payload of jpeg.length bytes means the
        // whole image was sent.
        assertEquals(jpeg.length, got(223).getInt("payload"));
        assertTrue(got(223).getString("content_type").startsWith("image/jpeg"));
        // The faceid returned by creation drives the 2.2.4 and 2.2.5 calls that follow.
        String faceid = created.getString("faceid");

        // GET with the params in the query, raw bytes back
        JobResponse image = send(RequestBuilder.api_2_2_4(faceid, listener));
        assertEquals("GET", got(224).getString("method"));
        assertArrayEquals(jpeg, image.getRawData());

        // Order matters here: the lookup and the face list run while p1 exists, and the test
        // expects p1 to hold one face after 2.2.3 and 2.2.7. Deleting p1 with 2.2.6 then makes the
        // same lookup answer 404.
        assertEquals("p1", send(RequestBuilder.api_2_2_5(faceid, listener)).getBusinessData().getString("personid"));
        send(RequestBuilder.api_2_2_7("p1", jpeg, null, listener));
        assertEquals(1, send(RequestBuilder.api_2_2_9("p1", listener)).getBusinessData().getJSONArray("faces").length());
        send(RequestBuilder.api_2_2_6("p1", listener));
        JobResponse unknown = send(RequestBuilder.api_2_2_5(faceid, listener));
        assertFalse(unknown.isSuccess());
        assertEquals("404", unknown.getBusinessCode());

        // files as parts named after their key
        send(RequestBuilder.api_2_2_17(jpeg, new byte[]{1, 2, 3}, null, listener));
        // The second array of three bytes arrives as the part named image_2.
        assertEquals(3, got(2217).getJSONObject("files").getInt("image_2"));
        send(RequestBuilder.api_2_2_18(1, jpeg, listener));
        assertEquals("1", got(2218).getJSONObject("fields").getString("flag"));
        assertEquals(jpeg.length, got(2218).getJSONObject("files").getInt("image"));
        send(RequestBuilder.api_2_2_19(jpeg, jpeg, listener));
        send(RequestBuilder.api_2_2_21("张三", "110101199003074578", jpeg, jpeg, other, listener));
        assertEquals("张三", got(2221).getJSONObject("fields").getString("name"));
        assertEquals(jpeg.length, got(2221).getJSONObject("files").getInt("img_ht"));

        // These factories only have to succeed; got(2216) and got(22100) below read what the loop
        // sent, so they must come after it.
        for (JobRequest request : new JobRequest[]{RequestBuilder.api_2_2_2("p2", listener),
                RequestBuilder.api_2_2_8(jpeg, other, listener), RequestBuilder.api_2_2_13(jpeg, other, listener),
                RequestBuilder.api_2_2_15(jpeg, "image/png", other, listener),
                RequestBuilder.api_2_2_16(7, jpeg, "image/jpeg", other, listener),
                RequestBuilder.api_2_2_20("n", "c", listener), RequestBuilder.api_2_2_100(jpeg, listener)}) {
            assertTrue(send(request).isSuccess());
        }
        assertEquals("7", got(2216).getJSONObject("fields").getString("targetid"));
        assertEquals(jpeg.length, got(22100).getInt("payload"));

        // 2.2.14 returns the posted bytes as raw data.
        assertArrayEquals(jpeg, send(RequestBuilder.api_2_2_14(jpeg, listener)).getRawData());

        // With these arguments the test expects the report to carry grade 3 and no step field.
        send(RequestBuilder.api_2_2_25(2, 0, 3, listener));
        assertFalse(server.reports.get(0).has("step"));
        assertEquals("3", server.reports.get(0).getString("grade"));
    }

    @Test
    public void licenceCheckIsRefusedAndBadAnswersAreReported() throws Exception {
        // The server answers the licence check with permission 0.
        JobResponse permission = send(RequestBuilder.api_2_2_24(listener));
        assertEquals(0, permission.getBusinessData().getInt("permission"));

        // the echo of a raw payload is not JSON
        JobRequest notJson = new JobRequest(RequestBuilder.REQUESTID_2_2_14, listener);
        notJson.setContentType(RequestBuilder.CONTENT_JPG);
        notJson.setPayload("plain text".getBytes());
        JobResponse empty = send(notJson);
        assertTrue(empty.isEmpty());
        assertEquals("500", empty.getBusinessCode());

        // a listener that throws on its answer is not called again
        List<JobResponse> answers = Collections.synchronizedList(new ArrayList<>());
        // This request has its own listener. The send() that follows only returns after a later
        // request has been answered, which gives the throwing listener time to be called twice if
        // it were going to be.
        sdk.sendRequest(RequestBuilder.api_2_2_24(r -> {
            answers.add(r);
            throw new IllegalStateException("listener");
        }));
        send(RequestBuilder.api_2_2_2("p", listener));
        assertEquals(1, answers.size());

        // With the server down the request fails to connect, and the test expects the response to
        // be flagged as an exception.
        server.stop();
        JobResponse refused = send(RequestBuilder.api_2_2_2("p", listener));
        assertTrue(refused.isException());
        // Restarting the server gives tearDown a live server to stop.
        server = StandInServer.start();
    }

    /**
     * Records its name when it runs; the gate holds it until released.
     */
    private static class Job extends BaseJob {
        /**
         * Added to log only when doWork finishes without throwing, so the log shows which jobs
         * really ran.
         */
        final String name;
        final List<String> log;
        final CountDownLatch gate;

        Job(String name, int id, List<String> log, CountDownLatch gate) {
            this.name = name;
            // requestID comes from BaseJob; removeTask(4) below finds a job by this value.
            this.requestID = id;
            this.log = log;
            this.gate = gate;
        }

        @Override
        protected void doWork() throws Exception {
            // The timeout keeps a gate that is never opened from blocking the worker forever; the
            // result of await is ignored.
            gate.await(10, TimeUnit.SECONDS);
            // A job named "fail" throws, which the submit check at the end of the test relies on.
            if (name.equals("fail")) {
                throw new IllegalStateException(name);
            }
            log.add(name);
        }
    }

    @Test
    public void queueRunsOneJobAtATimeInHeadAndTailOrder() throws Exception {
        // JobControl.instance() is shared, so jobs from other tests in the same run go through the
        // same queue.
        JobControl control = JobControl.instance();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // open has a count of zero, so jobs that wait on it never block.
        CountDownLatch gate = new CountDownLatch(1), open = new CountDownLatch(0);
        // This job takes the worker and waits on gate, so every job added after it stays queued
        // while the test reorders the queue.
        control.addJobToTail(new Job("first", 1, log, gate));
        control.addJobToTail(new Job("tail", 2, log, open));
        Job cancelled = new Job("cancelled", 3, log, open);
        control.addJobToTail(cancelled);
        control.addJobToTail(new Job("removed", 4, log, open));
        // Added last but put at the head, so it runs right after "first", before "tail".
        control.addJobToHead(new Job("head", 5, log, open));
        CountDownLatch done = new CountDownLatch(1);
        // Counts done down after logging its name, so the test can wait until the queue has
        // drained.
        control.addJobToTail(new Job("last", 6, log, open) {
            @Override
            protected void doWork() throws Exception {
                super.doWork();
                done.countDown();
            }
        });
        // Cancelled while still queued; the expected log leaves it out.
        cancelled.cancel();
        control.removeTask(4);
        // Gives the worker time to show that nothing runs while "first" is held by gate.
        Thread.sleep(200);
        assertTrue(log.isEmpty());
        gate.countDown();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(List.of("first", "head", "tail", "last"), log);

        // The future yields true when doWork completes and false when it throws, as the "fail" job
        // shows.
        assertTrue(control.submit(new Job("submitted", 7, log, open)).get(10, TimeUnit.SECONDS));
        assertFalse(control.submit(new Job("fail", 8, log, open)).get(10, TimeUnit.SECONDS));
    }
}
