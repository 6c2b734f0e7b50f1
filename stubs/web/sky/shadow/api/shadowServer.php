[
  {"remarks": "Germany", "free": "1", "preimum": "0", "type": "shadow", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 10801}},
  {"remarks": "Germany", "free": "1", "preimum": "0", "type": "shadow", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 10802}},
  {"remarks": "Japan", "free": "1", "preimum": "0", "type": "shadow", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 10803}},
  {"remarks": "Germany", "free": "0", "preimum": "1", "type": "shadow", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 10804}},
  {"remarks": "Canada", "free": "0", "preimum": "1", "type": "shadow", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 10805}},
  {"remarks": "France", "free": "1", "preimum": "0", "type": "open", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 11941}},
  {"remarks": "Sweden", "free": "0", "preimum": "1", "type": "open", "proxyOutbound": {"serverAddress": "127.0.0.1", "serverPort": 11942}}
]
