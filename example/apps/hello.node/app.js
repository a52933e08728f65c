var http = require('http');
var port = process.env.PORT || 3000;
http.createServer(function (req, res) {
	res.end('Hello from Bluemix\n');
}).listen(port, function () {
	console.log('Server listening on port ' + port);
});
