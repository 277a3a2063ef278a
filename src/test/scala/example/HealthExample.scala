/*
 * Runs a health server and a client in one process and prints what the client gets back. The
 * arguments become a status map, which backs a StatusHealth served without TLS on the loopback
 * address. A client on a separate actor system checks every listed service, watches the first,
 * then checks a service named unknown to show the failure path. Both actor systems are shut down
 * whether or not the calls succeed.
 */
package example

import grpc.health.v1._
import grpc.health.v1.HealthCheckResponse.ServingStatus

import scala.concurrent.Await
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.Try

import org.apache.pekko
import pekko.grpc.GrpcServiceException

/**
 * Serves the health of the services named in its arguments, e.g. `db=SERVING cache=NOT_SERVING`, with
 * HealthHandler, and calls it with DefaultHealthClient.
 */
object HealthExample {
  /**
   * Check and watch differ on a missing service: check fails with NOT_FOUND, while watch answers
   * SERVICE_UNKNOWN. Each watch stream holds exactly one response.
   */
  class StatusHealth(statuses: Map[String, ServingStatus]) extends Health {
    def check(in: HealthCheckRequest): Future[HealthCheckResponse] =
      statuses.get(in.service) match {
        case Some(status) => Future.successful(HealthCheckResponse(status))
        case None => Future.failed(new GrpcServiceException(io.grpc.Status.NOT_FOUND.withDescription(s"unknown service ${in.service}")))
      }
    def watch(in: HealthCheckRequest): pekko.stream.scaladsl.Source[HealthCheckResponse, pekko.NotUsed] =
      pekko.stream.scaladsl.Source.single(HealthCheckResponse(statuses.getOrElse(in.service, ServingStatus.SERVICE_UNKNOWN)))
  }

  def main(args: Array[String]): Unit = {
    // Arguments without = are dropped by collect. Split keeps everything after the first =, so
    // a=b=c yields the status b=c, which names no ServingStatus and stops the program.
    val statuses = args.toList.map(_.split("=", 2)).collect {
      case Array(service, status) => service -> ServingStatus.fromName(status).getOrElse(sys.error(s"no such status: $status"))
    }
    val server = pekko.actor.ActorSystem("server")
    val clientSystem = akka.actor.ActorSystem("client")
    try {
      // Port 0, used unless the port property is set, lets the OS pick a free port, and the bound
      // port is read back for the client.
      val binding = Await.result(
        pekko.http.scaladsl.Http()(server).newServerAt("127.0.0.1", sys.props.getOrElse("port", "0").toInt)
          .bind(HealthHandler.withServerReflection(new StatusHealth(statuses.toMap))(server)), 10.seconds)
      val settings = akka.grpc.GrpcClientSettings.connectToServiceAt("127.0.0.1", binding.localAddress.getPort)(clientSystem).withTls(false)
      val client = DefaultHealthClient(settings)(clientSystem)
      for ((service, _) <- statuses)
        println(s"check $service: ${Await.result(client.check(HealthCheckRequest(service)), 10.seconds).status}")
      for ((service, _) <- statuses.headOption) {
        val watched = client.watch(HealthCheckRequest(service)).runWith(akka.stream.scaladsl.Sink.seq)(akka.stream.Materializer(clientSystem))
        println(s"watch $service: ${Await.result(watched, 10.seconds).map(_.status).mkString(", ")}")
      }
      // Unless a service named unknown was given, this call fails with NOT_FOUND, and the
      // failure's message is printed in place of a status.
      val unknown = Try(Await.result(client.check(HealthCheckRequest("unknown")), 10.seconds))
      println(s"check unknown: ${unknown.fold(_.getMessage, _.status.toString)}")
      Await.result(client.close(), 10.seconds)
    } finally {
      // Both systems are asked to stop before either is awaited, so they shut down in parallel.
      clientSystem.terminate()
      server.terminate()
      Await.result(clientSystem.whenTerminated, 10.seconds)
      Await.result(server.whenTerminated, 10.seconds)
    }
  }
}
