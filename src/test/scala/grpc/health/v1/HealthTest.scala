/*
 * Tests the health handlers end to end against a StatusHealth with db SERVING and cache
 * NOT_SERVING. Most tests bind a handler on a fresh port with Pekko HTTP and call it through the
 * Akka gRPC client. Others send hand-built gRPC frames straight to the handler function, for paths
 * and content types the client cannot produce. The power API variant reads an x-service header to
 * choose the service. One server system and one client system are shared by every test and stopped
 * after all tests have run.
 */
package grpc.health.v1

import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.duration._

import example.HealthExample.StatusHealth
import grpc.health.v1.HealthCheckResponse.ServingStatus
import grpc.reflection.v1alpha.reflection.{ ServerReflectionRequest, ServerReflectionResponse }
import io.grpc.Status
import io.grpc.StatusRuntimeException
import org.apache.pekko
import pekko.grpc.Trailers
import pekko.grpc.internal.{ AbstractGrpcProtocol, GrpcProtocolNative, Identity }
import pekko.grpc.scaladsl.Metadata
import pekko.http.scaladsl.Http
import pekko.http.scaladsl.model._
import pekko.stream.scaladsl.Source
import pekko.util.ByteString
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

/**
 * Using one instance for all tests lets the non-static AfterAll method stop the shared actor
 * systems.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HealthTest {
  implicit val server: pekko.actor.ActorSystem = pekko.actor.ActorSystem("server")
  val clientSystem: akka.actor.ActorSystem = akka.actor.ActorSystem("client")
  val health = new StatusHealth(Map("db" -> ServingStatus.SERVING, "cache" -> ServingStatus.NOT_SERVING))
  /** Answers for the service named in the x-service header, when there is one. */
  val powerApi = new HealthPowerApi {
    // Without the header the request keeps its own service, so db stays db. With x-service set to
    // cache, a request for db is answered for cache.
    def asked(in: HealthCheckRequest, metadata: Metadata) = in.withService(metadata.getText("x-service").getOrElse(in.service))
    def check(in: HealthCheckRequest, metadata: Metadata) = health.check(asked(in, metadata))
    def watch(in: HealthCheckRequest, metadata: Metadata) = health.watch(asked(in, metadata))
  }

  @AfterAll def terminate(): Unit = {
    clientSystem.terminate()
    server.terminate()
  }

  def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

  /** Binds the handler with Pekko HTTP on a free port of 127.0.0.1 and connects a client to it. */
  def clientOf(handler: HttpRequest => Future[HttpResponse]): HealthClient = {
    // Port 0 gives each call its own free port, so servers bound by earlier tests do not clash.
    val port = await(Http().newServerAt("127.0.0.1", 0).bind(handler)).localAddress.getPort
    DefaultHealthClient(akka.grpc.GrpcClientSettings.connectToServiceAt("127.0.0.1", port)(clientSystem).withTls(false))(clientSystem)
  }

  def statuses(watched: akka.stream.scaladsl.Source[HealthCheckResponse, akka.NotUsed]): Seq[ServingStatus] =
    await(watched.runWith(akka.stream.scaladsl.Sink.seq)(akka.stream.Materializer(clientSystem))).map(_.status)

  /**
   * Waits on the call, expects a StatusRuntimeException and returns only its gRPC status code. A
   * call that succeeds fails the test.
   */
  def failure(call: => Future[HealthCheckResponse]): Status.Code =
    assertThrows(classOf[StatusRuntimeException], () => await(call)).getStatus.getCode

  /** A gRPC request of one uncompressed frame, for what the client cannot ask. */
  def grpcRequest(path: String, message: scalapb.GeneratedMessage): HttpRequest = {
    // A gRPC frame is a compression flag byte, a four-byte length and the message. The Identity
    // codec marks the frame as uncompressed.
    val frame = AbstractGrpcProtocol.encodeFrameData(AbstractGrpcProtocol.fieldType(Identity), ByteString(message.toByteArray))
    HttpRequest(HttpMethods.POST, path, entity = HttpEntity(GrpcProtocolNative.contentType, frame))
  }

  /** The message of the response's one frame. */
  def responseBytes(response: HttpResponse): Array[Byte] =
    // Dropping five bytes skips the flag and length of the frame header. This holds only when the
    // body is a single uncompressed frame.
    await(response.entity.toStrict(10.seconds)).data.drop(5).toArray

  @Test def servesCheckAndWatch(): Unit = {
    val client = clientOf(HealthHandler(health))
    assertEquals(ServingStatus.SERVING, await(client.check(HealthCheckRequest("db"))).status)
    assertEquals(ServingStatus.NOT_SERVING, await(client.check(HealthCheckRequest("cache"))).status)
    assertEquals(Seq(ServingStatus.NOT_SERVING), statuses(client.watch(HealthCheckRequest("cache"))))
    await(client.close())
    await(client.closed)
  }

  @Test def mapsFailuresToStatuses(): Unit = {
    val failing = new Health {
      def check(in: HealthCheckRequest) = Future.failed(new IllegalStateException("down"))
      def watch(in: HealthCheckRequest) = Source.failed(new IllegalStateException("down"))
    }
    // With no error mapping, an exception from the implementation reaches the client as INTERNAL.
    assertEquals(Status.Code.INTERNAL, failure(clientOf(HealthHandler(failing)).check(HealthCheckRequest("db"))))
    // The mapping receives the actor system and returns a partial function; here it turns
    // IllegalStateException into UNAVAILABLE.
    val mapped = clientOf(HealthHandler(failing, (_: pekko.actor.ActorSystem) => {
      case _: IllegalStateException => Trailers(Status.UNAVAILABLE)
    }))
    assertEquals(Status.Code.UNAVAILABLE, failure(mapped.check(HealthCheckRequest("db"))))
  }

  @Test def servesUnderAnotherPrefix(): Unit = {
    val handler = HealthHandler(health, "another.Prefix")
    val answer = await(handler(grpcRequest("/another.Prefix/Check", HealthCheckRequest("db"))))
    assertEquals(ServingStatus.SERVING, HealthCheckResponse.parseFrom(responseBytes(answer)).status)
    // Once the handler serves under another prefix, the standard health path no longer matches and
    // gets a plain HTTP 404.
    assertEquals(StatusCodes.NotFound, await(handler(grpcRequest("/grpc.health.v1.Health/Check", HealthCheckRequest("db")))).status)
  }

  @Test def reflectionListsTheService(): Unit = {
    for (handler <- List(HealthHandler.withServerReflection(health), HealthPowerApiHandler.withServerReflection(powerApi))) {
      // An empty list_services string asks for every service the reflection handler knows of.
      val request = ServerReflectionRequest().withListServices("")
      val answer = await(handler(grpcRequest("/grpc.reflection.v1alpha.ServerReflection/ServerReflectionInfo", request)))
      val services = ServerReflectionResponse.parseFrom(responseBytes(answer)).getListServicesResponse.service.map(_.name)
      assertTrue(services.contains("grpc.health.v1.Health"), services.toString)
    }
  }

  @Test def powerApiSeesHeaders(): Unit = {
    val client = clientOf(HealthPowerApiHandler(powerApi))
    assertEquals(ServingStatus.SERVING, await(client.check(HealthCheckRequest("db"))).status)
    // The header wins over the request body, so asking for db returns the status of cache.
    assertEquals(ServingStatus.NOT_SERVING, await(client.check().addHeader("x-service", "cache").invoke(HealthCheckRequest("db"))).status)
    assertEquals(Seq(ServingStatus.NOT_SERVING), statuses(client.watch().addHeader("x-service", "cache").invoke(HealthCheckRequest("db"))))
  }

  @Test def errorPaths(): Unit = {
    val handler = HealthPowerApiHandler(powerApi)
    // An unknown service path gets an HTTP 404, not a gRPC status.
    assertEquals(StatusCodes.NotFound, await(handler(grpcRequest("/other.Service/Check", HealthCheckRequest("db")))).status)
    val text = HttpRequest(HttpMethods.POST, "/grpc.health.v1.Health/Check", entity = HttpEntity("db"))
    assertEquals(StatusCodes.UnsupportedMediaType, await(handler(text)).status)
    val unknown = await(handler(grpcRequest("/grpc.health.v1.Health/Status", HealthCheckRequest("db"))))
    // A known service with an unknown method answers with a grpc-status header of UNIMPLEMENTED,
    // which is compared as its numeric text.
    assertEquals(Some(Status.Code.UNIMPLEMENTED.value.toString), unknown.headers.find(_.is("grpc-status")).map(_.value))
  }
}
